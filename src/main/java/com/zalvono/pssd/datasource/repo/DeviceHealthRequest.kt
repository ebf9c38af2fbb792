/*
 * Requests device health data for the repository's dsId and access token.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.remote.BeeDriveService

internal suspend fun PSSDRepository.deviceHealthRequest(
    service: BeeDriveService,
) = service.deviceHealthInfo(
    dsId = dsId,
    accessToken = accessToken
)
