package com.zalvono.pssd.ui.base

import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.DownloadFileState
import com.zalvono.pssd.ui.files.DownloadCacheState

/**
 * Wraps each download state in its Cache counterpart with the given file; with no else branch, a
 * new DownloadFileState subtype needs a case here.
 */
internal fun DownloadFileState.toDownloadCacheState(file: BeeFile): DownloadCacheState {
    return when (this) {
        is DownloadFileState.Preparing -> DownloadCacheState.Cache.Preparing(file)
        is DownloadFileState.Downloading -> DownloadCacheState.Cache.Downloading(
            file,
            bytesDoneLength,
            contentLength
        )
        is DownloadFileState.Finished.Success -> DownloadCacheState.Cache.Finished.Success(file)
        is DownloadFileState.Finished.Failure -> DownloadCacheState.Cache.Finished.Failure(
            file,
            e
        )
    }
}
