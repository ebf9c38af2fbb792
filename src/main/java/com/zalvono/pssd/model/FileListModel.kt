/*
 * Holds a Gson-decoded page of items and its total count.
 */
package com.zalvono.pssd.model

import com.google.gson.annotations.SerializedName

data class FileListModel(
    @SerializedName("items")
    val items: List<FileModel> = emptyList(),
    @SerializedName("total")
    val total: Int = 0,
)
