/*
 * Gson-mapped ping reply carrying a success flag, a version number and a list of ezids strings.
 */
package com.zalvono.pssd.datasource.remote.connect

import com.google.gson.annotations.SerializedName

class PingPongResponse (
    @SerializedName("success")
    val success: Boolean = false,
    @SerializedName("version")
    val version: Int = 1,
    @SerializedName("ezids")
    var ezids: List<String> = emptyList()
)
