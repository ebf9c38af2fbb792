/*
 * Gson model carrying one async_task_id string, defaulting to an empty string.
 */
package com.zalvono.pssd.datasource.remote.reorg_media

import com.google.gson.annotations.SerializedName

data class ReorgMediaData(
    @SerializedName("async_task_id") val asyncTaskId: String = ""
)
