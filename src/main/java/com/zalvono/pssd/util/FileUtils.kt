package com.zalvono.pssd.util

import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException
import java.io.InputStream

object FileUtils {

    /** Total size in bytes of the files under [folder]. */
    fun calculateFolderSize(folder: File): Long = folder.walkBottomUp().filter { it.isFile }.sumOf { it.length() }

    /**
     * Writes [body] to [path], calling [onProgress] with the bytes written so far and the body's
     * content length after each chunk. Errors, and whatever [onProgress] throws, reach the caller.
     */
    @Throws(IOException::class)
    fun saveFile(body: ResponseBody?, path: String, onProgress: (Long, Long) -> Unit) {
        body ?: throw IOException("No response body.")
        val contentLength = body.contentLength()
        body.byteStream().use { input ->
            File(path).outputStream().use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                var total = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    output.write(buffer, 0, read)
                    total += read
                    onProgress(total, contentLength)
                }
            }
        }
    }

    /** Writes [input] to [path]; false when it can't be written. */
    fun saveFile(input: InputStream, path: String): Boolean = runCatching {
        File(path).outputStream().use { input.copyTo(it) }
    }.isSuccess

    /** Writes [body] to [path]; false when there is no body or it can't be written. */
    fun saveFileWithTryCatch(body: ResponseBody?, path: String): Boolean =
        body?.byteStream()?.use { saveFile(it, path) } ?: false

    /** Copies [file] into the shared Downloads collection under its own name. */
    @Throws(IOException::class)
    fun saveFileToDownloadsWithMediaStore(context: Context, file: File, mimeType: String) {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, file.name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException("Can't create ${file.name} in Downloads.")
        (resolver.openOutputStream(uri) ?: throw IOException("Can't write ${file.name} to Downloads."))
            .use { output -> file.inputStream().use { it.copyTo(output) } }
        values.clear()
        values.put(MediaStore.MediaColumns.IS_PENDING, 0)
        resolver.update(uri, values, null, null)
    }
}
