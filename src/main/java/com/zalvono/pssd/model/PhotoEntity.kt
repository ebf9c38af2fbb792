package com.zalvono.pssd.model

/**
 * Folder, fetch time and path come from methods, not stored fields.
 */
interface PhotoEntity {
    val fileID: String
    val name: String
    val modifiedTime: Long
    val fileType: String
    val versionID: String
    val parentID: String

    fun getFolderID(): String

    fun getFetchTime(): Long

    fun getPath(): String
}
