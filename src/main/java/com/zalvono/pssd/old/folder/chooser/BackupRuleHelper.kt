/*
 * Decides what should happen when the backup source mode changes between DCIM, ALL and CUSTOM, and
 * gathers the folder paths that the change newly brings into backup. getOpAfterChange reloads the
 * current mode and external folder set from the shared backup settings. It then stores the
 * requested mode and folders, and refills addedPathSet while it picks an OpAfterChange.
 * isDcimToAll and getUserAddedPathSet read that stored state, so they rely on getOpAfterChange
 * having run first; getUserAddedPathSet calls it itself.
 */
package com.zalvono.pssd.old.folder.chooser

import android.content.Context

import com.zalvono.syphotobackup.core.BackupSettings
import com.zalvono.syphotobackup.core.BackupSettings.BackupSourceMode
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.util.PBUtils

/**
Backup rule changing related helper
 *
 * The backup rule changes need to be between [BackupSettings.BackupSourceMode.DCIM], [BackupSettings.BackupSourceMode.CUSTOM], and [BackupSettings.BackupSourceMode.ALL].
*/
class BackupRuleHelper(private val context: Context) {

    enum class OpAfterChange(val id: Int) {
        CANCEL(1), ASK(2), PROCEED(3);

        companion object {
            /**
             * Any id other than 2 or 3, such as 0 or 7, maps to CANCEL.
             */
            fun fromId(id: Int): OpAfterChange {
                return when (id) {
                    2 -> ASK
                    3 -> PROCEED
                    else -> CANCEL
                }
            }
        }
    }

    /**
     * Reloaded from the settings on every getOpAfterChange call, and only this class can write it.
     */
    var currentMode: BackupSettings.BackupSourceMode = SyPhotoBackup.getBackupSettings().backupSourceMode
        private set
    private var newMode: BackupSettings.BackupSourceMode? = null
    private var currentSrcSet = SyPhotoBackup.getBackupSettings().backupFolderSetExternal
    private var newSrcSet: Set<String>? = null

    /**
     * Holds the paths that the last getOpAfterChange call found to be newly added, and
     * getUserAddedPathSet returns this same set.
     */
    private val addedPathSet = hashSetOf<String>()

    fun getOpAfterChange(newMode: BackupSettings.BackupSourceMode, newSrcSet: Set<String>? = null) =
        run {
            currentMode = SyPhotoBackup.getBackupSettings().backupSourceMode
            currentSrcSet = SyPhotoBackup.getBackupSettings().backupFolderSetExternal
            this@BackupRuleHelper.newMode = newMode
            this@BackupRuleHelper.newSrcSet = newSrcSet
            // Clearing here keeps paths from an earlier call out of this result.
            addedPathSet.clear()

            // DCIM -> DCIM: do nothing
            // DCIM -> ALL: ask
            // DCIM -> CUSTOM: ask if there is non-DCIM source path selected
            when (currentMode) {
                BackupSourceMode.DCIM -> when (newMode) {
                    BackupSourceMode.DCIM -> OpAfterChange.CANCEL
                    BackupSourceMode.ALL -> OpAfterChange.ASK
                    BackupSourceMode.CUSTOM -> {
                        // DCIM paths are skipped, so a selection made only of DCIM folders gives
                        // PROCEED. Selecting one DCIM folder and one other folder gives ASK with
                        // one added path.
                        for (path in newSrcSet ?: emptySet<String>()) {
                            if (!PBUtils.isDCIMPath(path))
                                addedPathSet.add(path)
                        }

                        if (addedPathSet.isNotEmpty())
                            OpAfterChange.ASK
                        else
                            OpAfterChange.PROCEED
                    }
                }
                BackupSourceMode.ALL -> when (newMode) {
                    BackupSourceMode.ALL -> OpAfterChange.CANCEL
                    // ALL -> DCIM: do nothing
                    // ALL -> CUSTOM: do nothing
                    else -> OpAfterChange.PROCEED
                }
                BackupSourceMode.CUSTOM -> when (newMode) {
                    BackupSourceMode.DCIM -> {
                        // DCIM paths among all external sources that are not currently selected
                        SyPhotoBackup.getBackupSettings().allExternalSourceSet.run {
                            // Removing the currently selected paths leaves only the external
                            // sources that CUSTOM mode was not tracking.
                            removeAll(currentSrcSet)

                            for (path in this) {
                                if (PBUtils.isDCIMPath(path))
                                    addedPathSet.add(path)
                            }
                        }

                        if (addedPathSet.isNotEmpty())
                            OpAfterChange.ASK
                        else
                            OpAfterChange.PROCEED
                    }
                    BackupSourceMode.ALL -> {
                        SyPhotoBackup.getBackupSettings().allExternalSourceSet.run {
                            removeAll(currentSrcSet)
                            addedPathSet.addAll(this)

                            // If every external source is already in currentSrcSet, the set ends
                            // up empty and the result is PROCEED.
                            if (this.isNotEmpty())
                                OpAfterChange.ASK
                            else
                                OpAfterChange.PROCEED
                        }
                    }
                    else -> {
                        (newSrcSet ?: emptySet<String>()).run {
                            // The order matters here: new selections are added first and then the
                            // current ones are removed, so only newly chosen folders remain. For
                            // example, current {A} and new {A, B} leave {B} and give ASK.
                            addedPathSet.addAll(this)
                            addedPathSet.removeAll(currentSrcSet)

                            if (addedPathSet.isNotEmpty())
                                OpAfterChange.ASK
                            else
                                OpAfterChange.PROCEED
                        }
                    }
                }
            }
        }

    /**
     * True only when the last getOpAfterChange call went from DCIM to ALL. It is false before any
     * call, because newMode starts as null.
     */
    val isDcimToAll
        get() = currentMode.isDCIM() && (newMode?.isAll() ?: false)

    fun getUserAddedPathSet(
            backupSourceMode: BackupSourceMode,
            selectFolderSet: Set<String>? = null
    ): Set<String> {
        // The folder selection is passed only for CUSTOM, so the other modes ignore any leftover
        // selection.
        getOpAfterChange(backupSourceMode, if (!backupSourceMode.isCustom()) null else selectFolderSet)

        return if (isDcimToAll) {
            // DCIM to ALL leaves addedPathSet empty, so the second group returned by
            // categorizeAllFolders is used instead.
            PBUtils.categorizeAllFolders(context)[1]
        } else {
            // The live set is returned, so a later getOpAfterChange call clears and refills what
            // the caller holds.
            addedPathSet
        }
    }
}
