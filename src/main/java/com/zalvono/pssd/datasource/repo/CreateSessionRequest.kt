/*
 * Opens a session toward a destination, passing the same type, dsId, token and mobileId fields as
 * the backup-folder lookup.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.remote.BeeDriveService

/**
 * The type is 1 when isBeeDrop is true and 0 otherwise.
 */
internal suspend fun PSSDRepository.createSessionRequest(
    isBeeDrop: Boolean, service: BeeDriveService, destination: String
) = service.createSession(
    type = isBeeDrop.compareTo(false),
    dsId = dsId,
    accessToken = accessToken,
    mobileId = Prefs.genAndSaveUUID(context),
    destination = destination
)
