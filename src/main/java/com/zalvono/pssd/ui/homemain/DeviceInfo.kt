/*
 * Immutable snapshot of the device's loading flag, health status, capacity strings and numeric
 * capacity progress.
 */
package com.zalvono.pssd.ui.homemain

import com.zalvono.pssd.datasource.remote.device_health.DeviceHealthData

data class DeviceInfo(
    val isLoading: Boolean,
    val healthStatus: DeviceHealthData.HealthStatus,
    val capability: String,
    val usedCapability: String,
    val totalCapability: String,
    val capabilityProgress: Double
)
