// MediaStore scanning for the backup engine: media folders as customized paths, and the media rows of a collection.
package com.zalvono.syphotobackup.util

import android.content.ContentUris
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.provider.MediaStore.MediaColumns
import com.zalvono.syphotobackup.core.MediaPathHelper
import com.zalvono.syphotobackup.db.BackupQueueTable
import com.zalvono.syphotobackup.item.MediaStoreSource

object PBUtils {

    fun getDCIMPath() = MediaPathHelper(MediaStore.VOLUME_EXTERNAL_PRIMARY, Environment.DIRECTORY_DCIM + "/").customizedPath

    fun isDCIMPath(path: String) = MediaPathHelper.fromCustomizedPath(path).relativePath.startsWith(Environment.DIRECTORY_DCIM + "/")

    /** [0]: the DCIM root and the DCIM folders holding media; [1]: every other media folder. */
    fun categorizeAllFolders(context: Context): List<Set<String>> {
        val (dcim, others) = MediaStoreSource.values().flatMap { queryMedia(context, it) }.map { it.path }.toSet().partition(::isDCIMPath)
        return listOf(if (dcim.isEmpty()) emptySet() else dcim.toSet() + getDCIMPath(), others.toSet())
    }

    internal fun queryMedia(context: Context, source: MediaStoreSource): List<BackupQueueTable> {
        val projection = arrayOf(
            MediaColumns._ID, MediaColumns.VOLUME_NAME, MediaColumns.RELATIVE_PATH,
            MediaColumns.DISPLAY_NAME, MediaColumns.DATE_ADDED, MediaColumns.DATE_MODIFIED
        )
        return context.contentResolver.query(source.contentUri, projection, null, null, MediaColumns._ID)?.use { c ->
            buildList {
                while (c.moveToNext()) {
                    val relativePath = c.getString(2) ?: continue
                    add(BackupQueueTable(
                        ContentUris.withAppendedId(source.contentUri, c.getLong(0)), source,
                        MediaPathHelper(c.getString(1), relativePath).customizedPath, c.getString(3), c.getLong(4), c.getLong(5)
                    ))
                }
            }
        } ?: emptyList()
    }
}
