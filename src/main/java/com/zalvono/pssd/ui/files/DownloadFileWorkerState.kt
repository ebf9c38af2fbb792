/*
 * Models a file download's stages as a closed set of states; Downloading carries byte progress,
 * and Finished groups the three terminal outcomes.
 */
package com.zalvono.pssd.ui.files

sealed class DownloadFileWorkerState {
    object Preparing : DownloadFileWorkerState()

    data class Downloading(val bytesDoneLength: Long, val contentLength: Long) :
        DownloadFileWorkerState()

    object Downloaded : DownloadFileWorkerState()

    object Saving : DownloadFileWorkerState()

    sealed class Finished : DownloadFileWorkerState() {
        data class Failed(val e: Exception) : Finished()

        object Canceled : Finished()

        object Saved : Finished()
    }
}
