/*
 * Gson maps device-info JSON into this class, binding snake_case keys to nullable properties and
 * nesting server details in ServerInfo.
 */
package com.zalvono.pssd.datasource.remote.get_device_info

import com.google.gson.annotations.SerializedName

data class DeviceInfoData(
    @SerializedName("drive_letter")
    val driveLetter: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("serial")
    val serial: String? = null,
    @SerializedName("server_info")
    val serverInfo: ServerInfo? = null
)
