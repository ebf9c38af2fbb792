/*
 * Holds Gson-decoded image metadata with one time value, zero when absent.
 */
package com.zalvono.pssd.model

import com.google.gson.annotations.SerializedName

data class ImageMetadata(
    @SerializedName("time")
    val time: Long = 0,
)
