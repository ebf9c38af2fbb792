/*
 * Gson model of a session response; every field is nullable and defaults to null, so absent JSON
 * keys stay null rather than zero or empty.
 */
package com.zalvono.pssd.datasource.remote.get_session

import com.google.gson.annotations.SerializedName

data class GetSessionData(
    @SerializedName("destination")
    val destination: String? = null,
    @SerializedName("lastCompleteTime")
    val lastCompleteTime: Long? = null,
    @SerializedName("status")
    val status: Int? = null,
    @SerializedName("unfinishedFiles")
    val unfinishedFiles: Int? = null,
    @SerializedName("usedStorage")
    val usedStorage: Int? = null
)
