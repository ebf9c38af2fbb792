package com.zalvono.pssd.model

import com.google.gson.annotations.SerializedName

/**
 * Thumbnails information as a read-only list.
 * @property items The wrapped list.
 * @property totalItemSize The size of all items.
 */
data class ThumbnailsInfo(
    val items: List<PhotoModel> = emptyList(),
    val totalItemSize: Int = 0
) : List<PhotoModel> by items {
    override fun toString(): String {
        return "ThumbnailsInfo(items=$items, totalItemSize=$totalItemSize)"
    }
    data class Item(
        @SerializedName("file_id")
        val fileId: String = "",
        @SerializedName("modified_time")
        val modifiedTime: Long = 0,
        @SerializedName("name")
        val name: String = "",
        val url: String = ""
    ) {
        override fun toString(): String {
            return "Item(fileId=$fileId, modifiedTime=$modifiedTime, name=$name, url=$url)"
        }
    }
}
