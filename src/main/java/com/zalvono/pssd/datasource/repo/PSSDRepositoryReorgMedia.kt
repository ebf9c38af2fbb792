/*
 * Asks the remote service to reorganise media under a path, sending the repository's dsId and
 * access token.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.datasource.remote.reorg_media.ReorgMediaData
import retrofit2.Response

suspend fun PSSDRepository.reorgMediaResponse(path: String, service: BeeDriveService): Response<WebApiResponse<ReorgMediaData>> {
    // Unlike the file and list calls, the path is passed exactly as given, with no "id:" prefix
    // added.
    return service.reorgMedia(dsId = dsId, path = path, accessToken = accessToken)
}
