/*
 * Gson model of server info: mobile compatibility, a Package version and reorg-by-date support.
 */
package com.zalvono.pssd.datasource.remote.get_server_info

import com.google.gson.annotations.SerializedName
import com.zalvono.pssd.datasource.remote.get_device_info.Package

/**
 * supportReorgMediaByDate defaults to false but is nullable, so an explicit JSON null reaches
 * callers as null.
 */
data class ServerInfoData(
    @SerializedName("mobile_compatibility") val mobileCompatibility: MobileCompatibility? = null,
    @SerializedName("version") val version: Package? = null,
    @SerializedName("support_reorg_media_by_date") val supportReorgMediaByDate: Boolean? = false
)
