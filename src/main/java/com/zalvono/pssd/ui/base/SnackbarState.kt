/*
 * Models a closed set of snackbar messages, each with a key and display text. The download
 * variants also carry the started task IDs or the BeeFile items that failed.
 */
package com.zalvono.pssd.ui.base

import com.zalvono.pssd.model.BeeFile

sealed class SnackbarState {
    /**
     * Every variant must supply key and message, so code handling any SnackbarState can read both
     * without casting.
     */
    abstract val key: String
    abstract val message: String

    data class DownloadStarted(
        override val key: String,
        override val message: String,
        val taskIDList: List<String>
    ) : SnackbarState()

    data class DownloadSuccessful(
        override val key: String,
        override val message: String
    ) : SnackbarState()

    data class DownloadFailed(
        override val key: String,
        override val message: String,
        val beeFileList: List<BeeFile>
    ) : SnackbarState()

    data class SimpleMessage(
        override val key: String,
        override val message: String
    ) : SnackbarState()

    data class BeeDropMessage(
        override val key: String,
        override val message: String
    ) : SnackbarState()
}
