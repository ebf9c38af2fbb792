/*
 * Gson model of the path parameter nested in a reorg task result.
 */
package com.zalvono.pssd.datasource.remote.get_reorg_status

import com.google.gson.annotations.SerializedName

data class Params(@SerializedName("path") val path: String = "")
