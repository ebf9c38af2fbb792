package com.zalvono.pssd.old.folder.chooser

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalvono.syphotobackup.core.BackupSettings.BackupSourceMode
import com.zalvono.syphotobackup.util.PBUtils
import io.reactivex.subjects.PublishSubject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class LocalBackupFolderChooseViewModel(
    private val localBackupChooseManager: LocalBackupChooseManager,
    private val backupRuleHelper: BackupRuleHelper,
) : ViewModel() {
    private val _sourceItemListLiveData = MutableLiveData<List<String>>()

    /**
     * Folder paths in list order: the DCIM root, its subfolders, then the other folders.
     */
    val sourceItemListLiveData: LiveData<List<String>>
        get() = _sourceItemListLiveData

    private val _isEnableSubmitLiveData = MutableLiveData<Boolean>()
    val isEnableSubmitLiveData: LiveData<Boolean>
        get() = _isEnableSubmitLiveData

    var isEnableSubmit = false
    var isKeptSelection = false
    var needAskAddSrcRule = false

    /**
     * Emits the list position of every folder whose checked state changed.
     */
    val refreshAdapterPositionSubject: PublishSubject<Int> = PublishSubject.create()

    val isSelectFolderSetNotEmpty: Boolean
        get() = localBackupChooseManager.selectFolderSet.isNotEmpty()

    /**
     * What to do after the selection is submitted, as the chosen folders become a CUSTOM source.
     */
    val nextStep: BackupRuleHelper.OpAfterChange
        get() = backupRuleHelper.getOpAfterChange(BackupSourceMode.CUSTOM, localBackupChooseManager.selectFolderSet)

    fun listData(backupSourceMode: BackupSourceMode) {
        // Folders are scanned from MediaStore, so off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            localBackupChooseManager.refresh(isKeptSelection, backupSourceMode)
            val (dcimRoot, dcimSubfolders) = localBackupChooseManager.getDcimFolderList().partition { it == PBUtils.getDCIMPath() }
            _sourceItemListLiveData.postValue(dcimRoot + dcimSubfolders + localBackupChooseManager.getNonDcimFolderList())
            _isEnableSubmitLiveData.postValue(isSelectFolderSetNotEmpty)
        }
    }

    fun setChecked(path: String, isChecked: Boolean) {
        val previousSet = HashSet(localBackupChooseManager.selectFolderSet)
        if (isChecked) localBackupChooseManager.addPath(path) else localBackupChooseManager.removePath(path)
        // Checking the DCIM root or its last subfolder changes other rows as well.
        val currentSet = localBackupChooseManager.selectFolderSet
        val changedPaths = (previousSet - currentSet) + (currentSet - previousSet)
        sourceItemListLiveData.value?.forEachIndexed { position, item ->
            if (item in changedPaths) refreshAdapterPositionSubject.onNext(position)
        }
        _isEnableSubmitLiveData.value = isSelectFolderSetNotEmpty
    }
}
