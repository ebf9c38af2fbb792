/*
 * Turns a content Uri string into a Bitmap and picks sizes for thumbnails. getBitmapFromPath first
 * tries BitmapFactory, which reads the image bounds to choose a power-of-two sample size against
 * DECODE_MAX_LONG_EDGE, decodes in sRGB and then rotates or mirrors the result by its EXIF
 * orientation. If that path throws or yields null, it falls back to a blocking Glide load.
 * getNearestThumbSize and getScaleFactor are separate helpers that map a view size to a
 * GetThumbSize entry or to a downscale factor.
 */
package com.zalvono.pssd.util.thumbnail

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ColorSpace
import android.graphics.Matrix
import android.graphics.Point
import android.net.Uri
import androidx.annotation.VisibleForTesting
import androidx.exifinterface.media.ExifInterface
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.zalvono.pssd.extension.typeAndMessage
import com.zalvono.pssd.model.ImageSize
import com.zalvono.sylibx.applog.core.SyLog
import java.io.FileDescriptor
import java.io.FileNotFoundException
import java.util.concurrent.ExecutionException
import kotlin.math.max
import kotlin.math.roundToInt

object ThumbnailUtil {
    /**
     * Long-edge cap for decoded images, used both for the sample-size calculation and for the
     * Glide fallback override.
     */
    private val DECODE_MAX_LONG_EDGE = ImageSize.XLarge.size

    // Thumbnail sizes with their API argument; hints larger than every size map to Original
    enum class GetThumbSize(val apiArg: String, val size: Int) {
        Small(apiArg = "small", size = 120),
        Medium(apiArg = "medium", size = 360),
        Big(apiArg = "big", size = 640),
        Large(apiArg = "large", size = 1280),
        XL(apiArg = "xlarge", size = 1280),
        Original(apiArg = "original", size = -1)
    }

    /**
     * Takes the first entry in declaration order whose size reaches the hint's shorter edge, so
     * the entries must stay in ascending order; for example, a 300x500 hint gives 300, which
     * selects Medium (360).
     */
    fun getNearestThumbSize(sizeHint: Point): GetThumbSize {
        // Compare against the shorter edge of the hint
        val neededSizeLEdge = sizeHint.x.coerceAtMost(sizeHint.y)
        return GetThumbSize.values().firstOrNull { it.size >= neededSizeLEdge } ?: GetThumbSize.Original
    }

    /**
     * A Throwable from either decoder is logged and treated like a null result, so this returns
     * null only when both paths fail.
     */
    fun getBitmapFromPath(context: Context, srcPath: String): Bitmap? {
        var bitmap: Bitmap? = try {
            getBitmapFromBitmapFactory(context, srcPath)
        } catch (t: Throwable) {
            SyLog.w("getBitmapFromBitmapFactory failed: ${t.typeAndMessage()}")
            null
        }
        if (bitmap == null) {
            bitmap = try {
                getBitmapFromGlide(context, srcPath, DECODE_MAX_LONG_EDGE)
            } catch (t: Throwable) {
                SyLog.w("getBitmapFromGlide failed: ${t.typeAndMessage()}")
                null
            }
        }
        return bitmap
    }

    /**
     * A caller-supplied options object is changed in place. When it asks for bounds only, no
     * bitmap is decoded, so this returns null while the caller's options receive the dimensions.
     * It also returns null when the resolver gives no descriptor or the data can't be decoded.
     */
    @Throws(FileNotFoundException::class)
    fun getBitmapFromBitmapFactory(context: Context, srcPath: String, options: BitmapFactory.Options? = null): Bitmap? {
        context.contentResolver.openFileDescriptor(Uri.parse(srcPath), "r")?.use { pfd ->
            val opts = options ?: BitmapFactory.Options()
            opts.inPreferredColorSpace = ColorSpace.get(ColorSpace.Named.SRGB)
            // The sample size is computed only for a real decode where the caller hasn't already
            // chosen a factor above 1.
            if (!opts.inJustDecodeBounds && opts.inSampleSize <= 1) {
                opts.inSampleSize = readInSampleSize(context, srcPath, DECODE_MAX_LONG_EDGE)
            }
            val photo = BitmapFactory.decodeFileDescriptor(pfd.fileDescriptor, null, opts) ?: return null
            // EXIF is read from the same descriptor, so this has to run before use closes it.
            return rotateBitmapByExif(pfd.fileDescriptor, photo)
        }
        return null
    }

    @Throws(FileNotFoundException::class)
    private fun readInSampleSize(context: Context, srcPath: String, maxLongEdge: Int): Int {
        // Reads the bounds through its own descriptor; if they can't be read, outWidth and
        // outHeight stay non-positive and the result is 1.
        context.contentResolver.openFileDescriptor(Uri.parse(srcPath), "r")?.use {
            val options = BitmapFactory.Options().also { it.inJustDecodeBounds = true }
            BitmapFactory.decodeFileDescriptor(it.fileDescriptor, null, options)
            return calculateInSampleSize(max(options.outWidth, options.outHeight), maxLongEdge)
        }
        return 1
    }

    @VisibleForTesting
    internal fun calculateInSampleSize(longEdge: Int, maxLongEdge: Int): Int {
        var inSampleSize = 1
        if (longEdge <= 0 || maxLongEdge <= 0) {
            return inSampleSize
        }
        var length = longEdge
        while (length / 2 >= maxLongEdge) {
            length /= 2
            inSampleSize *= 2
        }
        return inSampleSize
    }

    /**
     * Blocks the calling thread until Glide finishes; a positive shortSize is passed to override
     * for both target dimensions.
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun getBitmapFromGlide(context: Context, srcPath: String, shortSize: Int = -1): Bitmap? {
        val options = if (shortSize > 0) {
            RequestOptions.noTransformation().override(shortSize)
        } else {
            RequestOptions()
        }.disallowHardwareConfig() // copied bitmap can't be passed to Canvas draw method if the bitmap is in hardware-mode.
        val futureTarget = Glide
            .with(context)
            .asBitmap()
            .load(srcPath)
            .apply(options)
            .submit()
        try {
            // The copy is made before clear runs in finally, so the caller never holds the
            // resource that Glide releases on clear.
            return futureTarget.get()?.let {
                it.copy(it.config ?: Bitmap.Config.ARGB_8888, false)
            }
        } finally {
            Glide.with(context).clear(futureTarget)
        }
    }

    /**
     * Any failure while reading EXIF returns the bitmap unrotated.
     */
    private fun rotateBitmapByExif(fd: FileDescriptor, srcBitmap: Bitmap): Bitmap {
        return try {
            val exif = ExifInterface(fd)
            when (val orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_UNDEFINED, ExifInterface.ORIENTATION_NORMAL -> srcBitmap
                else -> convertBitmapToCorrectOrientation(srcBitmap, orientation)
            }
        } catch (t: Throwable) {
            SyLog.w("rotateBitmapByExif failed: ${t.typeAndMessage()}")
            srcBitmap
        }
    }

    /**
     * Builds one matrix: first the rotation from exifToDegrees, then a mirror about the source
     * centre, so TRANSPOSE becomes 90 degrees plus a horizontal mirror. createBitmap sizes the
     * output to the transformed bounds, so 90 and 270 swap width and height.
     */
    private fun convertBitmapToCorrectOrientation(photo: Bitmap, exifOrientation: Int): Bitmap {
        val w = photo.width
        val h = photo.height
        val matrix = Matrix().also {
            it.preRotate(exifToDegrees(exifOrientation))
        }
        when (exifOrientation) {
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifInterface.ORIENTATION_TRANSVERSE -> matrix.postScale(-1F, 1F, w / 2F, h / 2F)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1F, -1F, w / 2F, h / 2F)
            ExifInterface.ORIENTATION_TRANSPOSE -> matrix.postScale(-1F, 1F, w / 2F, h / 2F)
        }
        return Bitmap.createBitmap(photo, 0, 0, w, h, matrix, false)
    }

    // Height & Width : destination(imageview) views size (before attach to view)
    fun getScaleFactor(bitmap: Bitmap, width: Int, height: Int): Int {
        var scale = 1
        // Downscales only when the bitmap has at least as many pixels as the target. The bitmap's
        // longer side is divided by the matching target dimension, and the loop keeps the largest
        // power of two not above the rounded ratio. Example: 4000x3000 into 1000x800 gives 4.0, so
        // 4, or 8 on a low-memory device.
        if (bitmap.width * bitmap.height >= width * height) {
            val heightRatio = if (bitmap.width > bitmap.height) {
                bitmap.width.toDouble() / width
            } else {
                bitmap.height.toDouble() / height
            }
            var pot = 1
            var potI = 1
            while (potI * 2 <= heightRatio.roundToInt()) {
                potI *= 2
                pot = potI
            }
            scale = pot
        }

        if (isLowMemoryDevice()) {
            scale *= 2
        }

        return scale
    }

    private fun isLowMemoryDevice(): Boolean {
        // Set limit to 32MB for low memory device.
        // Low memory limit: 32 * 1024 * 1024 = 33_554_432
        val lowMemoryDeviceLimit: Long = 33_554_432
        // maxMemory is the heap ceiling for this VM, not its current use.
        val appMemory = Runtime.getRuntime().maxMemory()

        if (appMemory <= lowMemoryDeviceLimit) {
            return true
        }
        return false
    }

    /**
     * TRANSPOSE and TRANSVERSE get a rotation here as well; convertBitmapToCorrectOrientation adds
     * their mirror.
     */
    private fun exifToDegrees(exifOrientation: Int): Float = when (exifOrientation) {
        ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90f
        ExifInterface.ORIENTATION_ROTATE_180 -> 180f
        ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270f
        else -> 0f
    }
}
