/*
 * Defines how an upload task is run: doUploadTask returns the Job doing the work, and the suspend
 * Listener receives preparing, progress and exactly the final outcome the implementation reports.
 */
package com.zalvono.pssd.ui.upload.upload_method

import com.zalvono.pssd.ui.upload.TaskStatus
import com.zalvono.pssd.ui.upload.UploadTask
import kotlinx.coroutines.Job

interface UploadMethod {
    suspend fun doUploadTask(
        uploadTask: UploadTask,
        result: Listener,
    ): Job

    interface Listener {
        suspend fun preparing()

        suspend fun uploading(
            bytesDone: Long,
            contentLength: Long,
            done: Boolean,
        )

        suspend fun success()

        suspend fun failed(status: TaskStatus)

        suspend fun cancel()
    }
}
