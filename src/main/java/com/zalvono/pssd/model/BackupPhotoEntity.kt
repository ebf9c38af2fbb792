/*
 * Immutable PhotoEntity with the same nine fields as AllPhotoEntity. Equality, hashing and copy
 * come from it being a data class.
 */
package com.zalvono.pssd.model

data class BackupPhotoEntity(
    override val folderID: String,
    override val path: String,
    override val fetchTime: Long,
    override val fileID: String,
    override val modifiedTime: Long,
    override val name: String,
    override val fileType: String,
    override val versionID: String,
    override val parentID: String
) : PhotoEntity
