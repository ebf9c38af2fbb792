/*
 * Defines the outcome of caching one BeeFile: success carries the cached file's Uri, failure
 * carries the exception and the stage that failed, and cancellation carries only the file.
 */
package com.zalvono.pssd.ui.files

import android.net.Uri
import com.zalvono.pssd.model.BeeFile

sealed class DownloadCacheResult {
    /**
     * Every variant carries a BeeFile, so callers can read it without matching the subtype first.
     */
    abstract val beeFile: BeeFile

    data class Successful(
        override val beeFile: BeeFile,
        val cacheFileUri: Uri
    ) : DownloadCacheResult()

    /**
     * Failures are nested under one type that exposes the exception, so one branch can handle both
     * failure stages.
     */
    sealed class Failed : DownloadCacheResult() {
        abstract val e: Exception

        data class GetFileInfoFailed(
            override val beeFile: BeeFile,
            override val e: Exception
        ) : Failed()

        data class DownloadFailed(
            override val beeFile: BeeFile,
            override val e: Exception
        ) : Failed()
    }

    data class Canceled(override val beeFile: BeeFile) : DownloadCacheResult()
}
