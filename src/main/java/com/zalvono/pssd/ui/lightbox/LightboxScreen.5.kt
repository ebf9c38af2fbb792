package com.zalvono.pssd.ui.lightbox

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.skydoves.landscapist.ImageOptions
import com.skydoves.landscapist.glide.GlideImage
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.glide.bee_photo.BeePhotoImageModel
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.ui.common.RoundedCircularProgress
import com.zalvono.pssd.util.MediaTypeUtil
import com.zalvono.pssd.util.StringUtil

/**
 * A 38% black overlay that dims the content beneath while a video downloads.
 */
private val LoadingMaskColor = Color.Black.copy(alpha = 0.38f)

@Composable
private fun Thumbnail(photo: BeePhoto) {
    // Built once and reused across recompositions, so Glide gets the same options object each
    // time. ALL keeps both source and transformed images in the disk cache; fitCenter keeps the
    // aspect ratio inside the bounds.
    val requestOptions = remember { RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).fitCenter() }
    val imageOptions = remember { ImageOptions() }
    // HEIC photos are loaded at the large size, everything else at the small-medium size.
    val imageModel = remember(photo) {
        BeePhotoImageModel(
            photo,
            if (MediaTypeUtil.isHeic(photo.name)) ImageSize.Large else ImageSize.SmallMedium,
        )
    }

    Box(modifier = Modifier.fillMaxSize()) {
        // The loading and failure slots are empty, so nothing is drawn until the image arrives,
        // and nothing at all if it fails.
        GlideImage(
            imageModel = { imageModel },
            modifier = Modifier.fillMaxSize(),
            requestOptions = { requestOptions },
            imageOptions = imageOptions,
            loading = { },
            success = { _, painter ->
                Image(
                    painter = painter,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize()
                )
            },
            failure = { },
        )
    }
}

/**
 * Fills its parent, so it sits over the thumbnail as a dimming layer with the percentage ring
 * centred on top.
 */
@Composable
private fun DownloadingVideoProgress(progress: Float) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LoadingMaskColor)
    ) {
        RoundedCircularProgress(
            progress,
            4.dp,
            colorResource(R.color.white),
            colorResource(R.color.white),
            colorResource(R.color.transparent),
            Modifier
                .size(90.dp)
                .align(Alignment.Center)
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = StringUtil.convertProgressToPercentage(progress),
                    modifier = Modifier.wrapContentSize(Alignment.Center),
                    color = Color.White,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
