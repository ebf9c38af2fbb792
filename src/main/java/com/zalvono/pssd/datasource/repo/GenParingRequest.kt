/*
 * Sends a pairing call with a name and token, adding the repository's dsId and a mobileId taken
 * from Prefs.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.remote.BeeDriveService

/**
 * The mobileId value comes from the same Prefs call that the session requests use.
 */
internal suspend fun PSSDRepository.genParingRequest(
    service: BeeDriveService,
    name: String,
    token: String
) =
    service.genParing(dsId = dsId, name = name, mobileId = Prefs.genAndSaveUUID(context), token = token)
