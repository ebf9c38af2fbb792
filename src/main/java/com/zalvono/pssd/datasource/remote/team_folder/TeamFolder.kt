/*
 * Gson model of one team folder entry, the item type of TeamFolderList; every field has a non-null
 * default, so a missing key yields false, zero, an empty string or an empty Capabilities.
 */
package com.zalvono.pssd.datasource.remote.team_folder

import com.google.gson.annotations.SerializedName
import com.zalvono.pssd.datasource.remote.file_get.Capabilities

data class TeamFolder(
    @SerializedName("capabilities")
    val capabilities: Capabilities = Capabilities(),
    @SerializedName("enable_versioning")
    val enableVersioning: Boolean = false,
    @SerializedName("file_id")
    val fileId: String = "",
    @SerializedName("keep_versions")
    val keepVersions: Int = 0,
    @SerializedName("name")
    val name: String = "",
    @SerializedName("team_id")
    val teamId: String = ""
)
