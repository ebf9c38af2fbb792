/*
 * Parcelable JSON model of permission flags, each read by Gson from its own snake_case key.
 */
package com.zalvono.pssd.datasource.remote.file_get

import android.os.Parcelable

import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor that Gson can use; any
 * flag missing from the JSON then stays false, denying that permission.
 */
@Parcelize
data class Capabilities
    (
    @SerializedName("can_comment")
    val canComment: Boolean = false,
    @SerializedName("can_delete")
    val canDelete: Boolean = false,
    @SerializedName("can_encrypt")
    val canEncrypt: Boolean = false,
    @SerializedName("can_organize")
    val canOrganize: Boolean = false,
    @SerializedName("can_preview")
    val canPreview: Boolean = false,
    @SerializedName("can_read")
    val canRead: Boolean = false,
    @SerializedName("can_rename")
    val canRename: Boolean = false,
    @SerializedName("can_share")
    val canShare: Boolean = false,
    @SerializedName("can_write")
    val canWrite: Boolean = false
) : Parcelable
