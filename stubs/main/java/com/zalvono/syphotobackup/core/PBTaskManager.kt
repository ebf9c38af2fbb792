// The backup queue: fills it from MediaStore for the selected folders and sources, and publishes how many items remain.
package com.zalvono.syphotobackup.core

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.util.PBUtils

object PBTaskManager {

    private val remainTasks = MutableLiveData<Int>()

    fun getRemainTasksLiveData(): LiveData<Int> = remainTasks

    internal fun postRemainTasks() = remainTasks.postValue(SyPhotoBackup.backupDbManager.countQueued())

    /** Queues the media of the selected folders that is neither recorded as backed up nor older than its folder's baseline. */
    internal fun scan(context: Context) {
        val settings = SyPhotoBackup.backupSettings
        settings.refreshCurrentBackupFolderSet()
        val folders = settings.getBackupFolderSetExternal()
        val baselines = SyPhotoBackup.backupDbManager.baselines()
        val sources = if (settings.isUploadPhotoOnly()) listOf(MediaStoreSource.EXTERNAL_IMAGE) else MediaStoreSource.values().toList()
        val media = sources.flatMap { PBUtils.queryMedia(context, it) }
        SyPhotoBackup.backupDbManager.enqueue(media.filter { it.path in folders && it.addedTime >= (baselines[it.source to it.path] ?: 0) })
        postRemainTasks()
        notifyNewFolders(context, media.mapTo(HashSet()) { it.path } - folders)
    }

    /** Tells the user once about media folders that appeared outside the selection since the last scan. */
    private fun notifyNewFolders(context: Context, outside: Set<String>) {
        val prefs = context.getSharedPreferences("syphotobackup", Context.MODE_PRIVATE)
        val known = prefs.getStringSet(KNOWN_OUTSIDE, null)
        prefs.edit().putStringSet(KNOWN_OUTSIDE, outside).apply()
        if (known != null && !known.containsAll(outside)) PBServiceManager.notifyNewSourceFound(context)
    }

    private const val KNOWN_OUTSIDE = "known_outside_folders"
}
