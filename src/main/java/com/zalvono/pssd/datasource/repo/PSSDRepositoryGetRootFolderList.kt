/*
 * Requests the top-level folder list from the remote service with the repository's dsId and access
 * token. The raw Retrofit response is returned for the caller to check.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.datasource.remote.team_folder.TeamFolderList
import retrofit2.Response

suspend fun PSSDRepository.getRootFolderListResponse(service: BeeDriveService): Response<WebApiResponse<TeamFolderList>> {
    return service.getFolderList(dsId = dsId, accessToken = accessToken)
}
