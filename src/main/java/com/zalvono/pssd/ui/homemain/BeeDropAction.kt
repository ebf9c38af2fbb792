/*
 * Describes what the home screen should open to start an upload, or None for nothing to do. Each
 * Action subtype carries the same flags, the destination folder and the upload way, and differs
 * only in which picker or camera it opens. OpenCamera also carries a recording flag.
 */
package com.zalvono.pssd.ui.homemain

import com.zalvono.pssd.model.UploadFileWay

sealed class BeeDropAction {
    /**
     * A single shared object, so checking for it with an is check or identity is enough.
     */
    object None : BeeDropAction()

    sealed class Action : BeeDropAction() {
        abstract val shouldRetryFailedTask: Boolean
        abstract val shouldOpenUploadQueueActivity: Boolean
        abstract val shouldShowSnackbar: Boolean
        /**
         * Each concrete action gives this a default when the caller leaves it out.
         */
        abstract val destinationFolderID: String
        abstract val uploadFileWay: UploadFileWay

        data class OpenFilePicker(
            override val shouldRetryFailedTask: Boolean,
            override val shouldOpenUploadQueueActivity: Boolean,
            override val shouldShowSnackbar: Boolean,
            override val destinationFolderID: String = "",
            override val uploadFileWay: UploadFileWay
        ) :
            Action()

        data class OpenPhotoPicker(
            override val shouldRetryFailedTask: Boolean,
            override val shouldOpenUploadQueueActivity: Boolean,
            override val shouldShowSnackbar: Boolean,
            override val destinationFolderID: String = "",
            override val uploadFileWay: UploadFileWay
        ) :
            Action()

        /**
         * Only this action has isRecording, false unless given. As a data class, two camera
         * actions that differ only in that flag are not equal.
         */
        data class OpenCamera(
            override val shouldRetryFailedTask: Boolean,
            override val shouldOpenUploadQueueActivity: Boolean,
            override val shouldShowSnackbar: Boolean,
            override val destinationFolderID: String = "",
            override val uploadFileWay: UploadFileWay,
            val isRecording: Boolean = false
        ) :
            Action()
    }
}
