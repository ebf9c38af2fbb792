package com.zalvono.pssd.ui.files

import com.zalvono.pssd.model.DownloadFileState
import java.util.concurrent.CancellationException

/**
 * Only Saved and Failed count as completed; Canceled does not.
 */
fun DownloadFileWorkerState.isCompleted(): Boolean {
    return this is DownloadFileWorkerState.Finished.Saved ||
            this is DownloadFileWorkerState.Finished.Failed
}

fun DownloadFileWorkerState.isSaved(): Boolean {
    return this is DownloadFileWorkerState.Finished.Saved
}

fun DownloadFileWorkerState.isCanceled(): Boolean {
    return this is DownloadFileWorkerState.Finished.Canceled
}

fun DownloadFileState.toDownloadFileWorkerState(): DownloadFileWorkerState {
    return when (this) {
        is DownloadFileState.Preparing -> DownloadFileWorkerState.Preparing
        is DownloadFileState.Downloading -> {
            DownloadFileWorkerState.Downloading(
                bytesDoneLength = this.bytesDoneLength,
                contentLength = this.contentLength
            )
        }
        is DownloadFileState.Finished.Success -> {
            // Success maps to Downloaded, not Finished.Saved, so isCompleted and isSaved stay
            // false.
            DownloadFileWorkerState.Downloaded
        }
        is DownloadFileState.Finished.Failure -> {
            // A cancellation is reported as canceled rather than as a failure
            if (e is CancellationException) {
                DownloadFileWorkerState.Finished.Canceled
            } else {
                DownloadFileWorkerState.Finished.Failed(e = e)
            }
        }
    }
}
