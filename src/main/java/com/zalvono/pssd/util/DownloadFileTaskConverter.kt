/*
 * Converts DownloadFileTask objects to and from JSON with the gson instance inherited from
 * GsonConverter, turning any exception during parsing or serializing into a null result.
 */
package com.zalvono.pssd.util

import com.zalvono.pssd.model.DownloadFileTask

class DownloadFileTaskConverter : GsonConverter() {

    fun stringToDownloadFileTask(value: String?): DownloadFileTask? {
        return try {
            gson.fromJson(value, DownloadFileTask::class.java)
        } catch (e: Exception) {
            null
        }
    }

    fun downloadFileTaskToString(downloadFileTask: DownloadFileTask?): String? {
        return try {
            gson.toJson(downloadFileTask)
        } catch (e: Exception) {
            null
        }
    }
}
