// One queued media item: its MediaStore uri and source, its folder's customized path, its name and times (epoch seconds).
package com.zalvono.syphotobackup.db

import android.content.Context
import android.net.Uri
import android.provider.MediaStore.MediaColumns
import com.zalvono.syphotobackup.item.MediaStoreSource

class BackupQueueTable(
    val uri: Uri,
    val source: MediaStoreSource,
    val path: String,
    val fileName: String,
    val addedTime: Long,
    val modifiedTime: Long
) {
    data class ATMTime(val modifiedTime: Long)

    /** The item's times as MediaStore holds them now (the file may have changed since it was queued). */
    fun getATMTime(context: Context): ATMTime =
        context.contentResolver.query(uri, arrayOf(MediaColumns.DATE_MODIFIED), null, null, null)
            ?.use { if (it.moveToFirst()) ATMTime(it.getLong(0)) else null }
            ?: ATMTime(modifiedTime)
}
