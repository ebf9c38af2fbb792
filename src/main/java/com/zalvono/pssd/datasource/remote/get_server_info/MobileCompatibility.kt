package com.zalvono.pssd.datasource.remote.get_server_info

import com.google.gson.annotations.SerializedName

/**
 * Both values arrive as strings and are read only through the Int getters.
 */
data class MobileCompatibility(
    @SerializedName("major") private val major: String?,
    @SerializedName("minor") private val minor: String?
) {
    // -1 when the value is missing or not a number
    fun getMajor(): Int = major?.toIntOrNull() ?: -1

    fun getMinor(): Int = minor?.toIntOrNull() ?: -1
}
