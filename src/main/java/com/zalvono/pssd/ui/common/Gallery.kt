/*
 * Shows an image model through Landscapist's GlideImage, optionally zoomable and clickable, and
 * draws caller-supplied loading, successful or failed content over it. GalleryViewer keeps a load
 * state that picks which of those slots is drawn and passes it to detectLoadStateToShowSnackbar,
 * which posts a snackbar only when the file does not exist. Failures caused by anything other than
 * GenerateThumbnailFailedException or FileNotFoundException go to retryAfter5Seconds. It waits
 * five seconds, then the handle from rememberRetryHandle makes a new hash, and GalleryViewer turns
 * that hash into new ImageOptions so the image loads again.
 */
package com.zalvono.pssd.ui.common

import android.graphics.drawable.Drawable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.skydoves.landscapist.rememberDrawablePainter
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.exceptions.GenerateThumbnailFailedException
import com.zalvono.pssd.extension.getGlideThrowable
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.gesture.detectClickGestures

import java.io.FileNotFoundException
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

import net.engawapg.lib.zoomable.rememberZoomState
import net.engawapg.lib.zoomable.zoomable

/**
 * Key given to every snackbar posted by this viewer.
 */
private const val SnacabarKey = "gallery_viewer"

@Preview
@Composable
fun GalleryViewerPreview() {
    GalleryViewer(
        model = "http://imgur.com/GqacIPt.png",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop,
        zoomable = false,
        useClickGesture = false
    )
}

@Composable
fun GalleryViewer(
    model: Any,
    modifier: Modifier = Modifier,
    contentScale: ContentScale,
    zoomable: Boolean = true,
    useClickGesture: Boolean = true,
    onClick: (() -> Unit)? = null,
    loading: @Composable BoxScope.() -> Unit = {},
    successful: @Composable BoxScope.() -> Unit = {},
    failed: @Composable BoxScope.() -> Unit = {},
    onShowSnackbar: (SnackbarState) -> Unit = {},
    onSizeChanged: (size: Size) -> Unit = {},
) {

    // Shared by the zoomable modifier and by the success slot, which gives it the image's
    // intrinsic size so zoom limits follow the loaded picture.
    val state = rememberZoomState()

    // Remembered so each recomposition passes the same request options to Glide.
    val options = remember {
        RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .fitCenter()
    }

    val imageOptimize = remember {
        mutableStateOf(
            ImageOptions()
        )
    }

    // A new ImageOptions instance makes GlideImage load the model again
    val retryHandle = rememberRetryHandle { hash ->
        imageOptimize.value = ImageOptions(contentDescription = hash)
    }

    // Init matches no slot branch below, so nothing is drawn over the image until Glide reports
    // loading.
    var loadState: GalleryViewerLoadState by remember {
        mutableStateOf(GalleryViewerLoadState.Init)
    }

    // Applied only to the successful Image. When both flags are on, click detection is chained
    // before the zoom handler.
    val modifierForImage = Modifier
        .fillMaxSize()
        .then(
            if (useClickGesture) {
                Modifier
                    .pointerInput(Unit, clickBlock(onClick))
            } else {
                Modifier
            }
        )
        .then(
            if (zoomable) {
                Modifier.zoomable(state)
            } else {
                Modifier
            }
        )

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        GlideImage(
            imageModel = { model },
            modifier = Modifier
                .fillMaxSize(),
            requestOptions = {
                options
            },
            imageOptions = imageOptimize.value,
            loading = {
                loadState = GalleryViewerLoadState.Loading
            },
            success = { imageState ->
                val painter = rememberDrawablePainter(imageState.data as Drawable)
                onSizeChanged(painter.intrinsicSize)
                state.setContentSize(painter.intrinsicSize)
                loadState = GalleryViewerLoadState.Successful
                Image(
                    painter = painter,
                    modifier = modifierForImage,
                    contentDescription = "contentDescription",
                    contentScale = contentScale
                )
            },
            failure = {
                when (val exception = it.reason.getGlideThrowable()) {
                    is GenerateThumbnailFailedException, is FileNotFoundException -> {
                        // These two failures are final: no retry is scheduled, so the failed slot
                        // stays shown.
                        loadState = GalleryViewerLoadState.Failed(exception)
                    }

                    else -> {
                        // Every other failure is treated as passing: loadState is left as it was
                        // and a reload is scheduled.
                        retryAfter5Seconds(retryHandle)
                    }
                }
            }
        )

        // Drawn after GlideImage, so in the Box the slot sits on top of the image.
        when (loadState) {
            is GalleryViewerLoadState.Loading -> loading()
            is GalleryViewerLoadState.Successful -> successful()
            is GalleryViewerLoadState.Failed -> failed()
            else -> {}
        }
    }

    // Runs on every composition with the current state; its effect restarts only when the state
    // changes.
    detectLoadStateToShowSnackbar(state = loadState, onShowSnackbar)
}

@Composable
private fun rememberRetryHandle(onRetry: (hash: String) -> Unit): RetryHandle {
    // Held in state so that each retry changes the LaunchedEffect key. For example, key A fails,
    // and after 5 s the hash becomes B. If B fails too, a new effect starts for B, so the retries
    // keep going. With a fixed key, only the first retry would run.
    val retryHash = remember { mutableStateOf(UUID.randomUUID().toString()) }
    // Built once. The onRetry from the first composition is kept, which works because it only
    // writes to remembered state.
    return remember {
        RetryHandle(
            {
                // The hash is replaced before onRetry runs, so the new ImageOptions receives the
                // new value.
                retryHash.value = UUID.randomUUID().toString()
                onRetry(retryHash.value)
            },
            { retryHash.value }
        )
    }
}

@Composable
private fun retryAfter5Seconds(retryHandle: RetryHandle) {
    val retryHash = retryHandle.retryHash
    // Recomposing with the same hash does not start the effect again, so each hash gets at most
    // one retry.
    LaunchedEffect(
        key1 = retryHash,
        block = retryBlock(retryHandle)
    )
}

/**
 * If the effect is cancelled before 5000 ms, because its key changes or the failure content leaves
 * composition, no retry happens.
 */
private fun retryBlock(retryHandle: RetryHandle): suspend CoroutineScope.() -> Unit =
    {
        delay(5000L)
        retryHandle.retry()
    }

/**
 * With a null onclick, taps are still detected but nothing is called.
 */
private fun clickBlock(onclick: (() -> Unit)?): (suspend PointerInputScope.() -> Unit) =
    {
        detectClickGestures(onClick = { onclick?.invoke() })
    }

@Composable
private fun detectLoadStateToShowSnackbar(
    state: GalleryViewerLoadState,
    onShowSnackbar: (SnackbarState) -> Unit
) {
    val context = LocalContext.current
    // Only a Failed state caused by FileNotFoundException produces a message. Every other state
    // maps to null, so nothing is posted.
    LaunchedEffect(key1 = state) {
        (
            when {
                state is GalleryViewerLoadState.Failed && state.exception is FileNotFoundException ->
                    SnackbarState.SimpleMessage(
                        key = SnacabarKey,
                        message = context.getString(R.string.error_file_not_exist)
                    )

                else -> null
            }
            )?.let {
            onShowSnackbar(it)
        }
    }
}
