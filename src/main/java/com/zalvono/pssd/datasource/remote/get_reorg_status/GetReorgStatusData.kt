/*
 * Gson model of a reorg task's status response; every field has a default, so keys missing from
 * the JSON keep an empty string, zero or null.
 */
package com.zalvono.pssd.datasource.remote.get_reorg_status

import com.google.gson.annotations.SerializedName

data class GetReorgStatusData(
    @SerializedName("task_id") val taskId: String = "",
    @SerializedName("status") val status: String = "",
    @SerializedName("progress") val progress: Int = 0,
    @SerializedName("result") val result: Result? = null
)
