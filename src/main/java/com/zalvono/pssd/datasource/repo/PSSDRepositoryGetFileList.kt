/*
 * Requests one folder's listing from the remote service, using the repository's credentials and a
 * sorting rule chosen by the caller.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.model.FileListModel
import com.zalvono.pssd.model.SortingRule
import retrofit2.Response

suspend fun PSSDRepository.getFileListResponse(
        path: String, sortingRule: SortingRule, service: BeeDriveService
): Response<WebApiResponse<FileListModel>> {
    // The path argument is treated as an id and gets the "id:" prefix. Sort direction and sort
    // field are sent as their apiParamValue strings.
    return service.fileList(
            accessToken = accessToken,
            dsId = dsId,
            path = "id:$path",
            sortDir = sortingRule.dir.apiParamValue,
            sortBy = sortingRule.type.apiParamValue
    )
}
