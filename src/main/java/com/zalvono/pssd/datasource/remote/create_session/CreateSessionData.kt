/*
 * Gson payload pairing a file id with a node id, with defaults for both.
 */
package com.zalvono.pssd.datasource.remote.create_session

import com.google.gson.annotations.SerializedName

data class CreateSessionData(
    @SerializedName("file_id")
    val fileId: String = "",
    @SerializedName("node_id")
    val nodeId: Int = 0,
)
