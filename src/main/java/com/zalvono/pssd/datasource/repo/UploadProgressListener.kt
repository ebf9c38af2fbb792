/*
 * Meets SyRequestBody's progress callback contract but discards every update, so no upload
 * progress is reported.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.sylibx.syhttp3.requestBody.SyRequestBody

class UploadProgressListener : SyRequestBody.ProgressListener {
    // Progress updates are ignored.
    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
    }
}
