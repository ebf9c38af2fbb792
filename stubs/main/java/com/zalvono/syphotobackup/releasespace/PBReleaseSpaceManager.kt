// Frees space below Android 11: deletes backed-up local media through the storage grant the user gave, and marks each record.
package com.zalvono.syphotobackup.releasespace

import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.util.ServiceStatus

object PBReleaseSpaceManager {

    private val status = MutableLiveData<ServiceStatus>()

    val statusLiveData: LiveData<ServiceStatus> get() = status

    /** Blocks; call it off the main thread. */
    fun startService(uris: List<Uri>) {
        status.postValue(ServiceStatus.STARTED)
        val context = SyPhotoBackup.context
        for (uri in uris) {
            try {
                val documentUri = MediaStore.getDocumentUri(context, uri)
                if (documentUri != null) DocumentsContract.deleteDocument(context.contentResolver, documentUri)
                else context.contentResolver.delete(uri, null, null)
                SyPhotoBackup.backupDbManager.markPhotoDeleted(uri, true)
            } catch (e: Exception) {
                SyLog.w("release space: $uri not deleted", e)
            }
        }
        status.postValue(ServiceStatus.STOP)
    }
}
