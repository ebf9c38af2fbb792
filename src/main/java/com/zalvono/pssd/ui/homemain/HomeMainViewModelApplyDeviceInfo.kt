/*
 * Passes freshly fetched device health data to the view model's device-info update.
 */
package com.zalvono.pssd.ui.homemain

import com.zalvono.pssd.datasource.remote.device_health.DeviceHealthData

internal fun applyDeviceInfo(
    viewModel: HomeMainViewModel,
    deviceInfo: DeviceHealthData,
) {
    viewModel.updateDeviceInfo(deviceInfo)
}
