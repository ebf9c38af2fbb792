/*
 * Models the state of a file cache download as a sealed hierarchy: None when nothing is tracked,
 * or a Cache state bound to a file that moves through preparing, byte progress and a finished
 * success or failure.
 */
package com.zalvono.pssd.ui.files

import com.zalvono.pssd.model.BeeFile

sealed interface DownloadCacheState {
    object None : DownloadCacheState

    sealed interface Cache : DownloadCacheState {
        val file: BeeFile

        data class Preparing(
            override val file: BeeFile
        ) : Cache

        /**
         * Holds the bytes done so far and the total content length, which together give the
         * progress ratio.
         */
        data class Downloading(
            override val file: BeeFile,
            val bytesDoneLength: Long,
            val contentLength: Long
        ) : Cache

        sealed class Finished : Cache {
            data class Success(override val file: BeeFile) : Finished()
            data class Failure(override val file: BeeFile, val e: Exception) : Finished()
        }
    }
}
