/*
 * Writes a multipart form holding a SyRequestBody file part into a buffer, and checks the file
 * bytes and the progress listener's calls: written counts never go down, only the final call is
 * marked done, and it reports 100,000 of 100,000.
 */
package com.zalvono.pssd.http

import android.app.Application
import com.zalvono.pssd.model.ImageSize
import com.zalvono.sylibx.syhttp3.requestBody.SyRequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class UploadBodyProgressTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun fileBodyReportsProgressWhileWritten() {
        // Bytes 0 to 255 repeat, so the content is not one constant value.
        val content = ByteArray(100_000) { it.toByte() }
        val file = tmp.newFile("photo.jpg").apply { writeBytes(content) }
        val updates = mutableListOf<Triple<Long, Long, Boolean>>()
        // As PSSDRepository.uploadFile builds its file part, with RemoteUploadMethod's listener form.
        val body = SyRequestBody.synoCreate("image/jpeg".toMediaTypeOrNull(), file, SyRequestBody.ProgressListener { written, total, done ->
            updates += Triple(written, total, done)
        })
        val multipart = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addPart(MultipartBody.Part.createFormData(ImageSize.Original.sizeName, file.name, body)).build()

        // The body is written twice, and the second write must report its progress again from the
        // start.
        repeat(2) {
            updates.clear()
            val sink = Buffer()
            multipart.writeTo(sink)
            // Greater than 0 because the part's headers come before the file bytes.
            assertTrue(sink.snapshot().indexOf(content) > 0)
            // More than two calls shows progress arrives while writing, not only at the end.
            assertTrue(updates.size > 2)
            assertTrue(updates.zipWithNext().all { (a, b) -> b.first >= a.first })
            assertTrue(updates.dropLast(1).none { it.third })
            assertEquals(Triple(100_000L, 100_000L, true), updates.last())
        }
    }
}
