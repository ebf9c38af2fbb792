/*
 * Decodes a Gson page of photo items with a total count; each Item maps snake_case JSON keys and
 * converts itself with toPhotoModel.
 */
package com.zalvono.pssd.model

import com.google.gson.annotations.SerializedName

data class PhotoListModel(
    @SerializedName("items")
    val items: List<Item> = emptyList(),
    @SerializedName("total")
    val total: Int = 0,
) {
    data class Item(
        @SerializedName("file_id")
        val fileId: String = "",
        @SerializedName("modified_time")
        val modifiedTime: Long = 0,
        @SerializedName("name")
        val name: String = "",
        @SerializedName("file_type")
        val fileType: String = "",
        @SerializedName("version_id")
        val versionID: String = "",
        @SerializedName("parent_id")
        val parentID: String = ""
    ) {
        /**
         * The arguments are positional, so their order must match PhotoModel's constructor.
         */
        fun toPhotoModel() =
            PhotoModel(fileId, name, modifiedTime, fileType, versionID, parentID)
    }

    companion object {
        const val FILE_TYPE_PHOTO = "photo"
        const val FILE_TYPE_VIDEO = "video"
        /**
         * A shared instance with no items and a total of zero.
         */
        val EMPTY = PhotoListModel()
    }
}
