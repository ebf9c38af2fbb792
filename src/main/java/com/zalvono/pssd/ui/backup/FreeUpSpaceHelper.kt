package com.zalvono.pssd.ui.backup

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.distinctUntilChanged
import com.zalvono.syphotobackup.core.MediaPathHelper
import com.zalvono.syphotobackup.item.BackupRecordItem
import com.zalvono.syphotobackup.releasespace.PBReleaseSpaceManager
import com.zalvono.syphotobackup.util.ServiceStatus
import timber.log.Timber

class FreeUpSpaceHelper(
    activity: ComponentActivity,
    private val onRecordItemsReleasedCallback: (Collection<BackupRecordItem>) -> Unit,
    private val onNeedDialogToShowMultipleStagesCallback: (action: () -> Unit) -> Unit,
    private val onNeedDialogToRequestPermissionCallback: (inPrimaryStorage: Boolean, onGranted: () -> Unit) -> Unit
) {
    private var releaseSpaceHelper: ReleaseSpaceHelper? = null

    /**
     * Devices with Android 11 or higher will use MediaStore.createDeleteRequest()
     *
     * Otherwise, use the release space service of [PBReleaseSpaceManager].
     */
    private val toUseMediaStoreToRelease = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R

    private val context by lazy { activity.applicationContext }

    private val contentResolver by lazy { activity.contentResolver }

    private var recordItems: List<BackupRecordItem> = emptyList()

    @Suppress("DEPRECATION")
    private val _isInFreeUpSpaceForReleaseService = MutableLiveData(false)

    internal val isInFreeUpSpaceForReleaseService: LiveData<Boolean>
        get() = _isInFreeUpSpaceForReleaseService.distinctUntilChanged()

    /**
     * Any result other than RESULT_OK, such as the user dismissing the system dialog, cancels the
     * whole staged run and not just the current stage.
     */
    private val deleteUrisLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            onFinishOneStageDeletion()
        } else {
            onCancelStageDeletion()
        }
    }

    private val openDocumentTreeLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // The service starts only when a tree URI comes back. The permission is persisted so
            // the grant outlives this process.
            result.data?.data?.also { uri ->
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
                startReleaseSpaceService()
            }
        }
    }

    private fun clearBackupRecordItems(backupRecordItems: Collection<BackupRecordItem>) {
        onRecordItemsReleasedCallback(backupRecordItems)
    }

    private fun resetRecordItems() {
        recordItems = emptyList()
    }

    init {
        if (!toUseMediaStoreToRelease) {
            // The service status is observed only before Android 11. STARTED and STOP toggle the
            // flag, and other statuses leave it unchanged. STOP also drops the pending items.
            PBReleaseSpaceManager.statusLiveData.observe(activity) { serviceStatus ->
                if (serviceStatus == ServiceStatus.STARTED) {
                    _isInFreeUpSpaceForReleaseService.postValue(true)
                } else if (serviceStatus == ServiceStatus.STOP) {
                    _isInFreeUpSpaceForReleaseService.postValue(false)
                }
                if (serviceStatus == ServiceStatus.STOP) {
                    resetRecordItems()
                }
            }
        }
    }

    fun triggerFreeUp(newRecordItems: List<BackupRecordItem>) {
        // Replaces any list from an earlier trigger, even one still being deleted.
        recordItems = newRecordItems
        if (toUseMediaStoreToRelease) {
            deleteByMediaStore()
        } else {
            deleteByReleaseSpaceService()
        }
    }

    /**
     * Shows a system picker for a directory that contains the backup media files,
     * as a part of the Storage Access Framework (SAF).
     *
     * The chosen directory's permission is persisted with
     * [Intent.FLAG_GRANT_READ_URI_PERMISSION] and [Intent.FLAG_GRANT_WRITE_URI_PERMISSION].
     */
    private fun triggerDocumentTreeForPermission() {
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        openDocumentTreeLauncher.launch(intent)
    }

    private fun deleteByMediaStore() {
        // A new helper on each trigger discards any stage progress from a previous run.
        releaseSpaceHelper = ReleaseSpaceHelper(recordItems)

        val helper = releaseSpaceHelper
        if (helper != null && helper.needsStageDelete) {
            onNeedDialogToShowMultipleStagesCallback {
                deleteCurrentStageUrisByMediaStore()
            }
        } else {
            val uris = recordItems.map { recordItem -> recordItem.mediaStoreUri }
            deleteUrisByMediaStore(uris)
        }

    }

    /**
     * Each stage deletes one batch. A null or empty stage ends the run and clears all state.
     */
    private fun deleteCurrentStageUrisByMediaStore() {
        val currentStage = releaseSpaceHelper?.currentStage
        if (currentStage.isNullOrEmpty()) {
            resetStageDeletion()
        } else {
            val uris = currentStage.map { recordItem -> recordItem.mediaStoreUri }
            deleteUrisByMediaStore(uris)
        }
    }

    /**
     * Deletes the given media URIs from the device storage.
     *
     * Using `MediaStore.createDeleteRequest()` will display a system dialog
     * asking the user to confirm the deletion.
     *
     * Note: This function is designed for Android 11+ (API 30+), where we rely on
     * the system UI for deletion. To ensure functionality, avoid using this function
     * before Android 11, as the behavior might differ or fail.
     *
     * @param uris The collection of [Uri]s pointing to the media files on the device.
     */
    private fun deleteUrisByMediaStore(uris: Collection<Uri>) {
        if (uris.isNotEmpty()) {
            // Files may already be gone (deleted externally or by an earlier run).
            val existingUris = MediaStoreUris.filterExisting(contentResolver, uris)

            if (existingUris.size < uris.size) {
                Timber.tag(TAG).i(
                    "%d of %d media items are already gone",
                    uris.size - existingUris.size, uris.size,
                )
            }

            // If every file is already gone, the stage counts as finished, so its records are
            // still cleared.
            if (existingUris.isEmpty()) {
                // Nothing to delete; move to next stage immediately.
                onFinishOneStageDeletion()
            } else {
                val pendingIntent = try {
                    MediaStore.createDeleteRequest(contentResolver, existingUris)
                } catch (e: IllegalArgumentException) {
                    // createDeleteRequest rejects URIs it cannot handle.
                    Timber.tag(TAG).w(e, "MediaStore rejected the delete request")
                    // A rejected request ends the whole run, the same as a user cancel.
                    onCancelStageDeletion()
                    return
                }
                val intentSender = pendingIntent.intentSender
                val request = IntentSenderRequest.Builder(intentSender).build()
                deleteUrisLauncher.launch(request)
            }
        }
    }

    private fun onFinishOneStageDeletion() {
        releaseSpaceHelper?.let { helper ->
            val currentStage = helper.currentStage
            // The current stage is cleared before advancing, because moveToNextStage changes
            // currentStage. The call then recurses into the next stage until one comes back empty.
            clearBackupRecordItems(currentStage)
            helper.moveToNextStage()
        }
        deleteCurrentStageUrisByMediaStore()
    }

    private fun onCancelStageDeletion() {
        resetStageDeletion()
    }

    private fun resetStageDeletion() {
        releaseSpaceHelper = null
        resetRecordItems()
    }

    private fun deleteByReleaseSpaceService() {
        // Find the first file that still needs SAF permission.
        val inPrimaryStorage = findFirstItemWithoutPermission(recordItems)?.let {
            MediaPathHelper.fromCustomizedPath(it.path).isInPrimaryStorage()
        }
        // A null value means no item hit a SecurityException before the first accessible one, or
        // the list is empty.
        if (inPrimaryStorage != null) {
            // Wait for the permission granted by the user.
            onNeedDialogToRequestPermissionCallback(inPrimaryStorage) {
                triggerDocumentTreeForPermission()
            }
        } else {
            startReleaseSpaceService()
        }
    }

    private fun startReleaseSpaceService() {
        // Set before the service reports STARTED so the UI reacts at once. distinctUntilChanged
        // hides the repeat value.
        _isInFreeUpSpaceForReleaseService.postValue(true)

        // The URIs are taken from recordItems at call time.
        val uriList: List<Uri> = recordItems.map { recordItem -> recordItem.mediaStoreUri }

        // startService runs on a new thread, not on the caller's thread.
        Thread(Runnable {
            PBReleaseSpaceManager.startService(uriList)
        }).start()
    }

    /**
     * Checks the media files in order until one is accessible, and returns the
     * first one that cannot be accessed on the way. Returns null otherwise.
     */
    private fun findFirstItemWithoutPermission(records: Collection<BackupRecordItem>): BackupRecordItem? {
        // The loop stops at the first record whose document URI resolves. Only a SecurityException
        // returns a record. Any other exception skips that record and goes on. For example, with
        // [A throws IllegalStateException, B resolves, C throws SecurityException], the result is
        // null.
        for (record in records) {
            try {
                MediaStore.getDocumentUri(context, record.mediaStoreUri)
                break
            } catch (e: Exception) {
                if (e is SecurityException) {
                    return record
                }
            }
        }

        return null
    }

    companion object {
        private const val TAG = "FreeUpSpaceHelper"
    }
}
