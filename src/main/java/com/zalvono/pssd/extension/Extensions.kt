/*
 * Small extension helpers for Android and Compose code with no shared state between them.
 * safeApiCall adds IO dispatching and exception capture on top of unsafeApiCall. The Compose unit
 * conversions read LocalDensity, so they must run inside composition.
 */
package com.zalvono.pssd.extension

import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.lifecycle.MutableLiveData
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.datasource.remote.base.toNetworkResult
import com.zalvono.pssd.ui.base.ErrorHandlerManager
import java.io.FileNotFoundException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import retrofit2.Response

/**
 * Wraps the send intent in a chooser and returns false instead of throwing when no activity can
 * handle it; an empty subject is still attached as an extra.
 */
fun Context.share(text: String, subject: String = ""): Boolean {
    return try {
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "text/plain"
        intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        intent.putExtra(Intent.EXTRA_TEXT, text)

        val shareIntent = Intent.createChooser(intent, null)
        startActivity(shareIntent)
        true
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        false
    }
}

fun Modifier.drawColoredShadow(
    color: Color = Color.Black,
    alpha: Float = 0.07f,
    borderRadius: Dp = 0.dp,
    offsetX: Dp = 0.dp,
    offsetY: Dp = 0.dp,
    blurRadius: Dp = 7.dp,
    spread: Dp = 0.dp,
    enabled: Boolean = true,
): Modifier = if (enabled) this.drawBehind {
    // The paint color is fully transparent, so the rounded rect contributes only its blurred
    // shadow layer, not a filled shape.
    val transparentColor = color
        .copy(alpha = 0.0f)
        .toArgb()
    val shadowColor = color
        .copy(alpha = alpha)
        .toArgb()
    val rect = Rect(
        0f,
        0f,
        size.width,
        size.height
    )
    drawContext.canvas.apply {
        val paint = Paint()
        paint.asFrameworkPaint()
            .apply {
                this.color = transparentColor
                this.setShadowLayer(
                    blurRadius.toPx(),
                    offsetX.toPx(),
                    offsetY.toPx(),
                    shadowColor
                )
            }
        // save and restore bracket the spread scaling so it does not leak into anything drawn
        // after this modifier.
        save()
        if (spread > 0.dp) {
            scale(
                sx = calcSpreadScale(spread.toPx(), size.width),
                sy = calcSpreadScale(spread.toPx(), size.height),
            )
        }
        drawRoundRect(
            left = rect.left,
            top = rect.top,
            right = rect.right,
            bottom = rect.bottom,
            radiusX = borderRadius.toPx(),
            radiusY = borderRadius.toPx(),
            paint = paint
        )
        restore()
    }
} else this

/**
 * Grows a side by twice the spread: a spread of 10px on a 100px width gives 10/100*2+1 = 1.2.
 */
private fun calcSpreadScale(px: Float, sizeValue: Float) = (px / sizeValue) * 2f + 1f

/**
 * On the main thread the value is set at once; from other threads it goes through postValue, which
 * delivers it on the main thread later.
 */
fun <T> MutableLiveData<T>.post(value: T) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        setValue(value)
    } else {
        postValue(value)
    }
}

/**
 * Accepts either text in the message; any exception that is not a FileNotFoundException gives
 * false.
 */
fun Exception.isFileNameTooLongException(): Boolean =
    this is FileNotFoundException &&
        (message?.contains("ENAMETOOLONG") == true || message?.contains("File name too long") == true)

/**
 * A response counts as carrying a file when a Content-Disposition header is present, whatever its
 * value.
 */
fun <T> Response<T>.hasFile(): Boolean {
    return headers().names().contains("Content-Disposition")
}

/**
 * These conversions take density from the composition, so they can only be called from composable
 * code.
 */
@Composable
fun Dp.toPx(): Float = with(LocalDensity.current) { this@toPx.toPx() }

@Composable
fun Int.toDp(): Dp = with(LocalDensity.current) { this@toDp.toDp() }

@Composable
fun Float.toDp(): Dp = with(LocalDensity.current) { this@toDp.toDp() }

@Composable
fun IntSize.toDpSize(): DpSize = with(LocalDensity.current) { DpSize(this@toDpSize.width.toDp(), this@toDpSize.height.toDp()) }

/**
 * Turns any Exception thrown by the request or by the conversion into Failure.Exception instead of
 * propagating it.
 */
suspend fun <T> safeApiCall(
    errorHandler: ErrorHandlerManager,
    apiCall: suspend () -> Response<WebApiResponse<T>>,
): NetworkResult<T> = withContext(Dispatchers.IO) {
    try {
        unsafeApiCall(errorHandler, apiCall)
    } catch (e: Exception) {
        NetworkResult.Failure.Exception(e)
    }
}

/**
 * Exceptions from apiCall or toNetworkResult reach the caller unchanged; mapping the response is
 * left to toNetworkResult with errorHandler.
 */
suspend fun <T> unsafeApiCall(
    errorHandler: ErrorHandlerManager,
    apiCall: suspend () -> Response<WebApiResponse<T>>,
): NetworkResult<T> {
    val response = apiCall.invoke()
    return response.toNetworkResult(errorHandler)
}

fun Uri.length(contentResolver: ContentResolver): Long {
    // Asks the asset descriptor first; a FileNotFoundException or a null descriptor becomes -1,
    // the same value used for an unknown length.
    val fileLength: Long = try {
        contentResolver.openAssetFileDescriptor(this, "r")
    } catch (e: FileNotFoundException) {
        null
    }?.use { afd ->
        afd.length
    } ?: -1L
    if (fileLength != -1L) {
        return fileLength
    }
    // Only content Uris can be queried for OpenableColumns.SIZE, so any other scheme stops at -1.
    if (scheme != ContentResolver.SCHEME_CONTENT) {
        return -1L
    }
    contentResolver.query(this, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        val sizeColumnIndex: Int = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (sizeColumnIndex != -1) {
            cursor.moveToFirst()
            // A failed read, such as on an empty cursor where moveToFirst found no row, yields -1
            // instead of an exception.
            return runCatching { cursor.getLong(sizeColumnIndex) }.getOrDefault(-1L)
        }
    }
    return -1L
}

/**
 * Skips unlock when the mutex is free, so a second call does not throw.
 */
fun Mutex.unlockSafely() {
    if (isLocked) unlock()
}

fun Boolean.toInt(): Int = if (this) 1 else 0

fun Boolean.toVisibility(goneWhenFalse: Boolean = true): Int {
    // False maps to GONE by default, or to INVISIBLE, which keeps the view's layout space, when
    // goneWhenFalse is false.
    return if (this) View.VISIBLE else if (goneWhenFalse) View.GONE else View.INVISIBLE
}
