/*
 * Pairs a Bitmap compression format with its quality and chooses one from a file extension.
 */
package com.zalvono.pssd.extension

import android.graphics.Bitmap

sealed class BitmapCompressionType(val format: Bitmap.CompressFormat, val quality: Int) {
    object Jpeg : BitmapCompressionType(
        format = Bitmap.CompressFormat.JPEG,
        quality = 90,
    )

    /**
     * PNG is lossless, so Bitmap.compress ignores this quality value.
     */
    object Png : BitmapCompressionType(
        format = Bitmap.CompressFormat.PNG,
        quality = 100,
    )

    companion object {
        fun fromExtension(extension: String): BitmapCompressionType {
            // Matching ignores case, so "PNG" gives Png; every other extension falls back to Jpeg
            // at quality 90.
            return when (extension.lowercase()) {
                "png" -> Png
                else -> Jpeg
            }
        }
    }
}
