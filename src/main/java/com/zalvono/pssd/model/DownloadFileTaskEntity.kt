/*
 * Holds a task's IDs alongside its DownloadFileTask, which may be null.
 */
package com.zalvono.pssd.model

data class DownloadFileTaskEntity(
    val taskID: String,
    val groupID: String,
    val downloadFileTask: DownloadFileTask?
)
