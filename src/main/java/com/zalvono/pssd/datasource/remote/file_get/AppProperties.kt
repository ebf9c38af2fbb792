/*
 * Parcelable JSON model holding one optional type string, left null when the key is absent.
 */
package com.zalvono.pssd.datasource.remote.file_get

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class AppProperties
    (
    @SerializedName("type")
    val type: String? = null
) : Parcelable
