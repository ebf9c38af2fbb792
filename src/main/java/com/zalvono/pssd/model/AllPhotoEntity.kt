/*
 * Immutable PhotoEntity record. Data-class equality also requires the same class, so it never
 * equals a BackupPhotoEntity that holds identical values.
 */
package com.zalvono.pssd.model

data class AllPhotoEntity(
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
