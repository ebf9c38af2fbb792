package com.zalvono.pssd.old.folder.chooser

import android.content.Context

import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.util.Utils
import com.zalvono.syphotobackup.core.BackupSettings.BackupSourceMode
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.item.MediaStoreSource
import com.zalvono.syphotobackup.util.PBUtils

import java.util.Locale

//
//  Manage folder selection/ unselection processes
//  Assume there are two sections: DCIM folder and non-DCIM folder
//
class LocalBackupChooseManager(
    val context: Context, // used to categorize folders
    val backupRuleHelper: BackupRuleHelper
) {
    /**
     * Index 0 holds the DCIM root and its subfolders; index 1 holds the other folders.
     */
    private var fullFolderSetList = PBUtils.categorizeAllFolders(context)
    var isDCIMSelected = false
    var selectFolderSet = HashSet<String>() // Set<path>

    fun getLocalBackupChooseResult(): FolderChooseResult {
        // The result shares this manager's set instance, so later addPath and removePath calls
        // show through it.
        return FolderChooseResult(selectFolderSet, isDCIMSelected)
    }

    fun getDcimFolderList(): List<String> {
        return fullFolderSetList[0].toSortedFolderList()
    }

    fun getNonDcimFolderList(): List<String> {
        return fullFolderSetList[1].toSortedFolderList()
    }

    /**
     * Semi-checked means at least one DCIM subfolder is selected while the root itself is not.
     */
    fun isDCIMSemiChecked(): Boolean {
        return fullFolderSetList[0].any { it != PBUtils.getDCIMPath() && selectFolderSet.contains(it) } && !isDCIMSelected
    }

    // reset backup folder setting from BackupSettings
    init {
        resetDataFromConfig()
    }

    fun resetDataFromConfig() {
        selectFolderSet = SyPhotoBackup.getBackupSettings().backupCustomFolderSetExternal
        isDCIMSelected = SyPhotoBackup.getBackupSettings().isBackupCustomDCIMChecked
    }

    private fun refreshFullFolderSetList() {
        fullFolderSetList = PBUtils.categorizeAllFolders(context)
    }

    // reset all by backupRule
    fun resetData(backupSourceMode: BackupSourceMode) {
        // Refreshes first so folders created since the last scan are included.
        refreshFullFolderSetList()
        selectFolderSet = HashSet()
        val referenceSet: Set<String> = SyPhotoBackup.getBackupSettings().backupCustomFolderSetExternal
        var noCheckDCIMFolderButAddCustomFolder = SyPhotoBackup.getBackupSettings().isBackupCustomDCIMChecked

        // DCIM mode, all folders in it should be selected (including any new folders will be added)
        // ALL mode, all folders in it should be selected
        // user may UNCHECK the DCIM folder by force in DCIM+CUSTOM or ALL+CUSTOM, hence we need another attribute to remember this
        if (backupSourceMode.isDCIM() || backupSourceMode.isAll()) {
            //              DCIM         Pic1         Pic2
            // Label        false        false        false
            // Folder       false        true         true
            noCheckDCIMFolderButAddCustomFolder = true
        }

        for (path in fullFolderSetList[0]) {
            if (path == PBUtils.getDCIMPath() && noCheckDCIMFolderButAddCustomFolder) {
                //              DCIM         Pic1         Pic2
                // Label        true
                // Folder       true         true         true
                this.addPath(path)
                // Adding the root already selects every subfolder through setAllDCIMSubFolder, so
                // the rest of the loop is skipped.
                break
            } else {
                if (isDCIMSubfolder(path)) {
                    //              DCIM         Pic1         Pic2
                    // Label        false
                    // Folder       true         true         true
                    //          or  false        false        true
                    if (noCheckDCIMFolderButAddCustomFolder || referenceSet.contains(path)) {
                        this.addPath(path)
                    }
                }
            }
        }

        // In DCIM mode non-DCIM folders stay unselected.
        if (backupSourceMode.isDCIM()) return  // we don't need to handle the non DCIM folder

        for (path in fullFolderSetList[1]) {
            if (backupSourceMode.isAll() || referenceSet.contains(path)) this.addPath(path)
        }
    }

    private fun setFullFolderSetList() {
        refreshFullFolderSetList()
        // Iterates over a copy, because removing from the set being iterated would throw
        // ConcurrentModificationException.
        for (path in HashSet(selectFolderSet)) {
            if (!fullFolderSetList[0].contains(path) && !fullFolderSetList[1].contains(path))
                selectFolderSet.remove(path)
        }
    }

    fun addPath(folderPath: String) {
        if (!selectFolderSet.contains(folderPath)) {
            // The path is added before recursing into subfolders, so the inner addPath calls skip
            // the root.
            selectFolderSet.add(folderPath)

            if (folderPath == PBUtils.getDCIMPath()) {
                isDCIMSelected = true
                // check all DCIM subfolders to reflect the UI
                setAllDCIMSubFolder(true)
                return
            } else {
                // when all DCIM subfolders are selected, we consider it as DCIM checked
                if (isDCIMSubfolder(folderPath) && isAllSubFolderChecked()) {
                    isDCIMSelected = true
                    if (!selectFolderSet.contains(PBUtils.getDCIMPath()))
                        selectFolderSet.add(PBUtils.getDCIMPath())
                }
            }
        }  // do nothing when the path has been added
    }

    fun removePath(folderPath: String) {
        if (selectFolderSet.contains(folderPath)) {
            // Clearing isDCIMSelected before the subfolder loop keeps the inner removePath calls
            // from touching the root again.
            selectFolderSet.remove(folderPath)

            if (folderPath == PBUtils.getDCIMPath()) {
                isDCIMSelected = false
                // uncheck all DCIM subfolders to reflect the UI
                setAllDCIMSubFolder(false)
                return
            } else {
                // Unchecking one subfolder drops the root but keeps the other subfolders checked.
                if (isDCIMSubfolder(folderPath) && isDCIMSelected) {
                    isDCIMSelected = false
                    selectFolderSet.remove(PBUtils.getDCIMPath())
                }
            }
        }  // do nothing if the path was not in the set
    }

    // ================= Ultilities ===================

    private fun setAllDCIMSubFolder(isChecked: Boolean) {
        for (path in fullFolderSetList[0]) {
            if (path != PBUtils.getDCIMPath()) {
                if (isChecked) addPath(path)
                else removePath(path)
            }
        }
    }

    /**
     * Returns true when there are no DCIM subfolders.
     */
    private fun isAllSubFolderChecked(): Boolean {
        for (path in fullFolderSetList[0]) {
            if (path != PBUtils.getDCIMPath() && !selectFolderSet.contains(path))
                return false
        }
        return true
    }

    private fun isDCIMSubfolder(folderPath: String) =
        PBUtils.isDCIMPath(folderPath) && folderPath != PBUtils.getDCIMPath()

    // Sort by folder name, then by full path, ignoring case
    private fun Set<String>.toSortedFolderList(): List<String> {
        // Sorts by folder name and breaks ties by full path, both case-insensitive. For example,
        // "/a/Zoo" sorts after "/b/apple".
        return this.sortedWith(compareBy(
                { Utils.getFolderName(it).lowercase(Locale.getDefault()) },
                { it.lowercase(Locale.getDefault()) }
        )).toList()
    }

    fun saveEnableRuleChange(backupSourceMode: BackupSourceMode, backupStatusManager: BackupStatusManager) {
        // This call reloads currentMode from settings, so the mode read next is the saved one.
        val pathSet = backupRuleHelper.getUserAddedPathSet(backupSourceMode, selectFolderSet)
        val reStartBackupAll = backupRuleHelper.currentMode.run{ isAll() }

        // The tracked folder set and records are updated before the service is force-started. When
        // the saved mode is ALL, fake image and video records are inserted for each added path.
        // Otherwise the records for each added path are cleared and the service is started.
        refreshCurrentTrackedFolders(pathSet, !reStartBackupAll)  // do it first
        if (!reStartBackupAll) {
            backupStatusManager.forceStartService()
        }
    }

    private fun refreshCurrentTrackedFolders(userAddedPathSet: Set<String>, reStartBackupAll: Boolean) {
        SyPhotoBackup.getBackupSettings().refreshCurrentBackupFolderSet()
        for (path in userAddedPathSet) {
            if (reStartBackupAll) {
                SyPhotoBackup.getBackupDbManager().clearBackupRecord(path)
            } else {
                SyPhotoBackup.getBackupDbManager()
                    .insertCurrentFakeBackupRecord(MediaStoreSource.EXTERNAL_IMAGE, path)
                SyPhotoBackup.getBackupDbManager()
                    .insertCurrentFakeBackupRecord(MediaStoreSource.EXTERNAL_VIDEO, path)
            }
        }
    }

    //
    // Use this refreshing method for UI change due to un-grant permission
    //
    fun refresh(isKeptSelection: Boolean, backupSourceMode: BackupSourceMode) {
        if (isKeptSelection) {
            setFullFolderSetList() // keep selected feature
            return
        }

        // In CUSTOM mode a non-empty selection is kept while folders are listed. Lists checked
        // here are from the last scan; resetData rescans.
        if (!initOrReacquirePermission() && backupSourceMode.isCustom())
            return

        resetData(backupSourceMode)
    }

    private fun isAllFolderListsEmpty(): Boolean {
        return getDcimFolderList().isEmpty() && getNonDcimFolderList().isEmpty()
    }

    /**
     * True when nothing is selected or no folders are listed at all.
     */
    private fun initOrReacquirePermission() : Boolean {
        return selectFolderSet.isEmpty() || isAllFolderListsEmpty()
    }
}
