/*
 * Parcelable JSON model of an owner's names and numeric uid; every field is nullable, so absent
 * keys stay null rather than becoming empty or zero.
 */
package com.zalvono.pssd.datasource.remote.file_get

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class Owner(
    @SerializedName("display_name")
    val displayName: String? = null,
    @SerializedName("name")
    val name: String? = null,
    @SerializedName("nickname")
    val nickname: String? = null,
    @SerializedName("uid")
    val uid: Int? = null
) : Parcelable
