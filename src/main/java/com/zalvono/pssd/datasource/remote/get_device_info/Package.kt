/*
 * Gson target for ServerInfo's "package" object: build, major and minor as separate nullable
 * integers.
 */
package com.zalvono.pssd.datasource.remote.get_device_info

import com.google.gson.annotations.SerializedName

data class Package(
    @SerializedName("build")
    val build: Int? = null,
    @SerializedName("major")
    val major: Int? = null,
    @SerializedName("minor")
    val minor: Int? = null
)
