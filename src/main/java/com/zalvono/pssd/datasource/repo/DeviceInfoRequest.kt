/*
 * A short alias that calls getDeviceInfo on the service.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.remote.BeeDriveService

internal suspend fun BeeDriveService.deviceInfoRequest() = getDeviceInfo()
