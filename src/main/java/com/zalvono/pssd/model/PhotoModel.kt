/*
 * Holds one photo's fields under snake_case JSON names and can be passed as a Parcelable or a Java
 * Serializable.
 */
package com.zalvono.pssd.model

import android.os.Parcelable

import com.google.gson.annotations.SerializedName

import java.io.Serializable

import kotlinx.parcelize.Parcelize

/**
 * Parcelize writes each constructor property, so any added field needs a Parcelable-compatible
 * type.
 */
@Parcelize
data class PhotoModel(
    @SerializedName("file_id")
    val fileID: String,
    @SerializedName("name")
    val name: String,
    @SerializedName("modified_time")
    val modifiedTime: Long,
    @SerializedName("file_type")
    val fileType: String,
    @SerializedName("version_id")
    val versionID: String,
    @SerializedName("parent_id")
    val parentID: String,
) : Parcelable, Serializable {
    companion object {
        const val FILE_TYPE_PHOTO = "photo"
        const val FILE_TYPE_VIDEO = "video"
    }
}
