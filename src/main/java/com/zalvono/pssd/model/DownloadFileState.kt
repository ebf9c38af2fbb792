/*
 * Progress of a single download: three preparing steps, then Downloading with byte counts, then a
 * terminal Success or a Failure carrying the exception.
 */
package com.zalvono.pssd.model

sealed class DownloadFileState {
    sealed class Preparing : DownloadFileState() {
        object None : Preparing()
        object OpeningConnection : Preparing()
        object GettingFileInfo : Preparing()
    }

    data class Downloading(val bytesDoneLength: Long, val contentLength: Long) : DownloadFileState()

    sealed class Finished : DownloadFileState() {
        object Success : Finished()
        data class Failure(val e: Exception) : Finished()
    }
}
