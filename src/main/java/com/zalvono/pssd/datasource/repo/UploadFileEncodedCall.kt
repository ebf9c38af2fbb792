/*
 * Sends one file as a multipart upload like UploadFileCall, but with an encoded file name, an
 * encoded relative path and a conflict strategy string. All fields are fixed at construction. Each
 * invoke reads the session type and open-folder flag from uploadFileWay, and the token, dsId and
 * mobile id from the repository. Thumbnail parts may be null. The Retrofit response comes back
 * unchanged, and errors are left to the caller.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.UploadFileWay
import okhttp3.MultipartBody
import retrofit2.Response

class UploadFileEncodedCall(
        private val uploadFileWay: UploadFileWay,
        private val repository: PSSDRepository,
        private val service: BeeDriveService,
        private val encodedFileName: String,
        private val lastModified: Long,
        private val strategy: String,
        private val totalSize: Long,
        private val encodedRelativePath: String,
        private val fileMultipartBody: MultipartBody.Part,
        private val smallThumbnailMultipartBody: MultipartBody.Part?,
        private val smallMediumThumbnailMultipartBody: MultipartBody.Part?,
        private val largeThumbnailMultipartBody: MultipartBody.Part?,
) {
    suspend operator fun invoke(): Response<WebApiResponse<FileModel>> {
        val sessionType = uploadFileWay.getSessionType()
        // The encoded path is passed as session_relative_path; strategy is sent as the conflict action.
        return service.uploadFile(
                sessionType = sessionType,
                accessToken = repository.accessToken,
                mobileId = Prefs.genAndSaveUUID(repository.context),
                fileName = encodedFileName,
                modifiedTime = lastModified,
                dsId = repository.dsId,
                conflict_action = strategy,
                totalSize = totalSize,
                shouldOpenFolder = uploadFileWay.getShouldOpenFolder(),
                encodedRelativePath = encodedRelativePath,
                origin = fileMultipartBody,
                small = smallThumbnailMultipartBody,
                medium = smallMediumThumbnailMultipartBody,
                large = largeThumbnailMultipartBody
        )
    }
}
