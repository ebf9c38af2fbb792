// Working replacement: a request body that streams a file or a stream and reports the bytes written.
package com.zalvono.sylibx.syhttp3.requestBody

import java.io.File
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

class SyRequestBody private constructor(
    private val contentType: MediaType?,
    private val length: Long,
    private val listener: ProgressListener?,
    private val file: File?,
    private val input: InputStream?,
) : RequestBody() {

    fun interface ProgressListener {
        fun update(bytesRead: Long, contentLength: Long, done: Boolean)
    }

    init {
        input?.takeIf { it.markSupported() }?.mark(Int.MAX_VALUE)
    }

    override fun contentType() = contentType

    override fun contentLength() = length

    /** OkHttp may write a body more than once (a retry), so each write counts from zero. */
    override fun writeTo(sink: BufferedSink) {
        if (file != null) {
            file.inputStream().use { copy(it, sink) }
        } else {
            input!!.apply { if (markSupported()) reset() }.let { copy(it, sink) }
        }
    }

    private fun copy(from: InputStream, sink: BufferedSink) {
        val buffer = ByteArray(SEGMENT_SIZE)
        var written = 0L
        while (true) {
            val read = from.read(buffer)
            if (read == -1) break
            sink.write(buffer, 0, read)
            written += read
            listener?.update(written, length, false)
        }
        listener?.update(written, length, true)
    }

    companion object {
        private const val SEGMENT_SIZE = 8192

        @JvmStatic
        fun synoCreate(contentType: MediaType?, file: File, listener: ProgressListener?) =
            SyRequestBody(contentType, file.length(), listener, file, null)

        @JvmStatic
        fun synoCreate(contentType: MediaType?, input: InputStream, contentLength: Long, listener: ProgressListener?) =
            SyRequestBody(contentType, contentLength, listener, null, input)
    }
}
