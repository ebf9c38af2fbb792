/*
 * Makes three downscaled copies of an image or video at fixed long-edge sizes and reports each one
 * with its allocated byte count. generate runs only for videos or allow-listed image extensions,
 * loads the source bitmap, and resizes it once per size. A failed resize leaves its slot null, and
 * the fields keep what the most recent generate call produced.
 */
package com.zalvono.pssd.util.thumbnail

import android.content.Context
import android.graphics.Bitmap
import com.zalvono.pssd.extension.typeAndMessage
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.util.MediaTypeUtil
import com.zalvono.sylibx.applog.core.SyLog
import java.util.Locale

class ThumbnailGenerator(
    private val context: Context,
    private val extension: String,
    private val source: String,
) {
    companion object {
        /**
         * Entries are compared against the extension lowercased with Locale.US, so they must be
         * lowercase and written without a dot.
         */
        private val GEN_IMAGE_EXT_ALLOW_LIST = arrayOf(
            "jpg",
            "jpeg",
            "jpe",
            "bmp",
            "png",
            "tiff",
            "tif",
            "heic",
            "heif",
            "gif",
        )
    }

    data class Result(
        val xl: Thumbnail?,
        val sm: Thumbnail?,
        val s: Thumbnail?,
    ) {
        data class Thumbnail(val bitmap: Bitmap, val length: Long)

        /**
         * Missing thumbnails count as 0, so a Result with every slot null reports 0.
         */
        val totalSize: Long
            get() = (xl?.length ?: 0L) + (sm?.length ?: 0L) + (s?.length ?: 0L)
    }

    private var xlBitmap: Bitmap? = null
    private var smBitmap: Bitmap? = null
    private var sBitmap: Bitmap? = null

    fun generate(): Result {
        if (MediaTypeUtil.isVideo(source, extension) || extension.lowercase(Locale.US) in GEN_IMAGE_EXT_ALLOW_LIST) {
            ThumbnailUtil.getBitmapFromPath(context, source)?.let {
                generateThumbnail(it)
                // resizeBitmap may hand back the source itself when it is already small enough,
                // and recycling it then would break that thumbnail.
                if (it != xlBitmap && it != smBitmap && it != sBitmap) {
                    // Recycle when it is newly-generated and is not used.
                    it.recycle()
                }
            }
        }
        // The length is the bitmap's allocated memory, not an encoded file size.
        return Result(
            xl = xlBitmap?.let { Result.Thumbnail(it, xlBitmap?.allocationByteCount?.toLong() ?: 0L) },
            sm = smBitmap?.let { Result.Thumbnail(it, smBitmap?.allocationByteCount?.toLong() ?: 0L) },
            s = sBitmap?.let { Result.Thumbnail(it, sBitmap?.allocationByteCount?.toLong() ?: 0L) },
        )
    }

    /**
     * Catching Throwable also covers OutOfMemoryError, so one failed size is logged as null and
     * the other sizes are still attempted.
     */
    private fun getResizeBitmap(src: Bitmap, goalSize: Int): Bitmap? {
        try {
            return ImageRenderer.resizeBitmap(context, src, goalSize, ImageRenderer.LimitBy.LongEdge)
        } catch (e: Throwable) {
            SyLog.w("resizeBitmap to $goalSize failed: ${e.typeAndMessage()}")
        }
        return null
    }

    /**
     * Each size is resized from the original bitmap, not from the previous result.
     */
    private fun generateThumbnail(bitmap: Bitmap) {
        xlBitmap = getResizeBitmap(bitmap, ImageSize.XLarge.size)
        smBitmap = getResizeBitmap(bitmap, ImageSize.SmallMedium.size)
        sBitmap = getResizeBitmap(bitmap, ImageSize.Small.size)
    }
}
