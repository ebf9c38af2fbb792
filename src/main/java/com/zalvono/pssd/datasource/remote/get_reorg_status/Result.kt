/*
 * Gson model of a reorg task result: action, errors, nested Params, and processed and total sizes.
 */
package com.zalvono.pssd.datasource.remote.get_reorg_status

import com.google.gson.annotations.SerializedName

/**
 * Because errors is typed Any?, Gson fills it with whatever JSON shape arrives.
 */
data class Result(
    @SerializedName("action") val action: String = "",
    @SerializedName("errors") val errors: Any? = null,
    @SerializedName("params") val params: Params? = null,
    @SerializedName("processed_size") val processedSize: Int = 0,
    @SerializedName("total_size") val totalSize: Int = 0
)
