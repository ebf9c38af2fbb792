/*
 * Gson model of team folder items plus a total count, exposing the first item's id.
 */
package com.zalvono.pssd.datasource.remote.team_folder

import com.google.gson.annotations.SerializedName

data class TeamFolderList(
    @SerializedName("items")
    val items: List<TeamFolder> = emptyList(),
    @SerializedName("total")
    val total: Int = 0
) {
    /**
     * Null when items is empty, otherwise the first item's fileId, which may itself be empty.
     */
    val firstRootFolderFileID: String?
        get() {
            if (items.isEmpty()) return null
            return items.first().fileId
        }
}
