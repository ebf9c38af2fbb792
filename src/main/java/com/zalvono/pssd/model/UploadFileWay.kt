/*
 * Describes which entry point launched an upload, as four singletons that each report a session
 * type number and whether to open the folder; Default is BeeDrop.
 */
package com.zalvono.pssd.model

/**
 * Indicate the entry what launches the upload task.
 */
sealed class UploadFileWay {
    object Upload: UploadFileWay() {
        override fun getSessionType(): Int = 1
        override fun getShouldOpenFolder(): Boolean = false
    }
    object ShareExtension: UploadFileWay() {
        override fun getSessionType(): Int = 1
        override fun getShouldOpenFolder(): Boolean = true
    }
    object BeeDrop: UploadFileWay() {
        override fun getSessionType(): Int = 1
        override fun getShouldOpenFolder(): Boolean = true
    }
    object PhotoBackup: UploadFileWay() {
        /**
         * PhotoBackup alone returns session type 0 and, like Upload, does not open the folder.
         */
        override fun getSessionType(): Int = 0
        override fun getShouldOpenFolder(): Boolean = false
    }

    abstract fun getSessionType(): Int

    abstract fun getShouldOpenFolder(): Boolean

    companion object {
        val Default: BeeDrop = BeeDrop
    }

}
