/*
 * Read-only contract for a photo record's identity, type, version, parent, folder, fetch time and
 * path.
 */
package com.zalvono.pssd.model

interface PhotoEntity {
    val fileID: String
    val name: String
    val modifiedTime: Long
    val fileType: String
    val versionID: String
    val parentID: String

    val folderID: String

    val fetchTime: Long

    val path: String
}
