/*
 * Builds a session lookup on the given service, using the repository's dsId, access token and the
 * value from Prefs.genAndSaveUUID as mobileId.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.remote.BeeDriveService

/**
 * isBeeDrop.compareTo(false) turns the flag into an integer type: true gives 1, false gives 0.
 */
internal suspend fun PSSDRepository.backupFolderPathFromSessionRequest(
    isBeeDrop: Boolean,
    service: BeeDriveService
) = service.getSession(
    type = isBeeDrop.compareTo(false),
    dsId = dsId,
    accessToken = accessToken,
    mobileId = Prefs.genAndSaveUUID(context),
)
