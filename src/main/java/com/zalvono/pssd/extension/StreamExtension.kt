/*
 * Reads an input stream fully into a byte array in 4096-byte chunks, closing the stream afterward
 * even if reading throws.
 */
package com.zalvono.pssd.extension

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun InputStream.toByteArray(): ByteArray =
    use { input ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        var bytesRead: Int
        while (input.read(buffer).also { bytesRead = it } != -1) {
            output.write(buffer, 0, bytesRead)
        }
        output.toByteArray()
    }
