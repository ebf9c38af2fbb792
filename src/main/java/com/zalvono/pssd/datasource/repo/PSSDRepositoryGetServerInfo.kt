/*
 * Requests server information from the remote service. Unlike the neighbouring repository calls,
 * it sends neither access token nor dsId, and returns the raw response.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.datasource.remote.get_server_info.ServerInfoData
import retrofit2.Response

suspend fun PSSDRepository.getServerInfoResponse(service: BeeDriveService): Response<WebApiResponse<ServerInfoData>> {
    return service.getServerInfo()
}
