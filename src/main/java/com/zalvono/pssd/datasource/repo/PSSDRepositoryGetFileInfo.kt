/*
 * Fetches one file's metadata from the remote service, using the repository's stored access token
 * and dsId.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.model.FileModel
import retrofit2.Response

suspend fun PSSDRepository.getFileInfoResponse(fileId: String, service: BeeDriveService): Response<WebApiResponse<FileModel>> {
    // The bare file id is turned into a path by prefixing "id:", so callers must not add that
    // prefix themselves.
    return service.fileInfo(accessToken = accessToken, dsId = dsId, path = "id:$fileId")
}
