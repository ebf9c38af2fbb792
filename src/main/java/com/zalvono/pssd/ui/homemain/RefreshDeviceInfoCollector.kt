/*
 * Handles device-health refresh results: on success it caches the data, applies it to the view
 * model on the main dispatcher, and rechecks backup uploading status.
 */
package com.zalvono.pssd.ui.homemain

import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.device_health.DeviceHealthData

import kotlinx.coroutines.flow.FlowCollector

internal class RefreshDeviceInfoCollector(
    private val viewModel: HomeMainViewModel,
) : FlowCollector<NetworkResult<DeviceHealthData>> {
    override suspend fun emit(value: NetworkResult<DeviceHealthData>) {
        when (value) {
            is NetworkResult.Success -> {
                viewModel.pssdRepository.saveDeviceHealthCache(value.data)
                viewModel.launchOnMain {
                    applyDeviceInfo(viewModel, value.data)
                }
                viewModel.checkBackUploadingStatus()
            }

            else -> Unit
        }
    }
}
