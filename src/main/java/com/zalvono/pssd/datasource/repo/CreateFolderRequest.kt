/*
 * Sends a folder-creation call authorised with the repository's access token and dsId.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.remote.BeeDriveService

/**
 * The path is made relative to a folder id, for example "abc" and "photos" give "id:abc/photos".
 */
internal suspend fun PSSDRepository.createFolderRequest(
    folderId: String,
    path: String,
    service: BeeDriveService
) = service.createFolder(
    path = "id:$folderId/${path}",
    accessToken = accessToken,
    dsId = dsId
)
