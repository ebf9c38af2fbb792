/*
 * Models one file upload by its source URI, display name, target folder, upload way and status,
 * with a fresh random UUID given by each of two companion factories.
 */
package com.zalvono.pssd.ui.upload

import android.net.Uri
import com.zalvono.pssd.model.UploadFileWay
import java.util.UUID

/**
 * The constructor is private, so outside code builds tasks only through the companion factories.
 */
data class UploadTask private constructor(
    val status: TaskStatus,
    val uuid: UUID,
    val fileUri: Uri,
    val displayName: String,
    val destinationFolderID: String,
    val uploadFileWay: UploadFileWay
) {
    companion object {
        fun createUploadTask(
            fileUri: Uri,
            displayName: String,
            destinationFolderID: String,
            uploadFileWay: UploadFileWay,
            status: TaskStatus = TaskStatus.Waiting
        ): UploadTask {
            val uuid = UUID.randomUUID()
            return UploadTask(status, uuid, fileUri, displayName, destinationFolderID, uploadFileWay)
        }

        /**
         * Builds a placeholder task already in the Preparing state, with an empty URI, blank name
         * and folder, and the default upload way.
         */
        fun createEmptyProcessingTask(): UploadTask {
            val status = TaskStatus.Processing.Preparing
            val uuid = UUID.randomUUID()
            val uri = Uri.EMPTY
            val way = UploadFileWay.Default
            return UploadTask(status, uuid, uri, "", "", way)
        }
    }
}
