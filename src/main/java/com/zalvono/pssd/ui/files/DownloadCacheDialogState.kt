/*
 * Models a download dialog for one BeeFile: either dismissed, or shown while dismissing, while
 * preparing, or while downloading with a progress value.
 */
package com.zalvono.pssd.ui.files

import com.zalvono.pssd.model.BeeFile

sealed interface DownloadCacheDialogState {
    object Dismissed : DownloadCacheDialogState

    sealed interface Shown : DownloadCacheDialogState {
        val file: BeeFile

        data class Dismissing(override val file: BeeFile) : Shown

        data class Preparing(override val file: BeeFile) : Shown

        data class Downloading(override val file: BeeFile, val progress: Float) : Shown
    }
}
