/*
 * Sends a session update to the remote service, giving a numeric session type, a device id taken
 * from Prefs, the destination and the repository's credentials.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.datasource.remote.update_session.UpdateSessionData
import retrofit2.Response

suspend fun PSSDRepository.updateSessionResponse(
    isBeeDrop: Boolean, service: BeeDriveService, destination: String
): Response<WebApiResponse<UpdateSessionData>> {
    // The type is 1 when isBeeDrop is true and 0 otherwise. genAndSaveUUID runs with the
    // repository's context on every request, before the call is made.
    return service.updateSession(
        type = if (isBeeDrop) 1 else 0,
        mobileId = Prefs.genAndSaveUUID(context),
        accessToken = accessToken,
        dsId = dsId,
        destination = destination
    )
}
