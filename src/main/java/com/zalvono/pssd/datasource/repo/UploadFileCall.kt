/*
 * Sends one file as a multipart upload through BeeDriveService, wrapped as a callable object. All
 * per-file data, including the optional thumbnail parts, is fixed at construction. Each invoke
 * adds the session type and open-folder flag from uploadFileWay, plus the access token, dsId and
 * mobile id from the repository. Missing thumbnails go out as null parts. The Retrofit response is
 * returned as is, so callers must check status and body themselves.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.UploadFileWay
import okhttp3.MultipartBody
import retrofit2.Response

class UploadFileCall(
        private val uploadFileWay: UploadFileWay,
        private val repository: PSSDRepository,
        private val service: BeeDriveService,
        private val fileName: String,
        private val lastModified: Long,
        private val totalSize: Long,
        private val filePath: String,
        private val fileMultipartBody: MultipartBody.Part,
        private val smallThumbnailMultipartBody: MultipartBody.Part?,
        private val smallMediumThumbnailMultipartBody: MultipartBody.Part?,
        private val largeThumbnailMultipartBody: MultipartBody.Part?,
) {
    suspend operator fun invoke(): Response<WebApiResponse<FileModel>> {
        val sessionType = uploadFileWay.getSessionType()
        // filePath goes in file_path here; the encoded variant uses session_relative_path instead.
        return service.uploadFile(
                sessionType = sessionType,
                accessToken = repository.accessToken,
                mobileId = Prefs.genAndSaveUUID(repository.context),
                fileName = fileName,
                modifiedTime = lastModified,
                dsId = repository.dsId,
                totalSize = totalSize,
                shouldOpenFolder = uploadFileWay.getShouldOpenFolder(),
                filePath = filePath,
                origin = fileMultipartBody,
                small = smallThumbnailMultipartBody,
                medium = smallMediumThumbnailMultipartBody,
                large = largeThumbnailMultipartBody
        )
    }
}
