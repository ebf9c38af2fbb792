/*
 * Compresses a Bitmap into a stream using a BitmapCompressionType's format and quality, returning
 * the platform's success flag.
 */
package com.zalvono.pssd.extension

import android.graphics.Bitmap

import java.io.OutputStream

fun Bitmap.compress(
    compressionType: BitmapCompressionType,
    outputStream: OutputStream,
): Boolean {
    return compress(
        compressionType.format,
        compressionType.quality,
        outputStream,
    )
}
