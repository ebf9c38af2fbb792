/*
 * Holds a file id and node id that Gson maps to the JSON keys file_id and node_id.
 */
package com.zalvono.pssd.datasource.remote.update_session

import com.google.gson.annotations.SerializedName

data class UpdateSessionData(
    @SerializedName("file_id")
    val fileId: String = "",
    @SerializedName("node_id")
    val nodeId: Int = 0,
)
