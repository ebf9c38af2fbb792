/*
 * Reacts to every device-info emission, including null, by asking the view model to recheck backup
 * status.
 */
package com.zalvono.pssd.ui.homemain

import kotlinx.coroutines.flow.FlowCollector

internal class CollectDeviceInfoCollector(
    private val viewModel: HomeMainViewModel,
) : FlowCollector<DeviceInfo?> {
    override suspend fun emit(value: DeviceInfo?) {
        viewModel.checkBackupStatus()
    }
}
