/*
 * Holds the info screen's state for one file and exposes it as a read-only UI stream. A caller
 * either passes a complete BeeFile to setFileInfo, or passes a BeePhoto to loadFileInfo, which
 * shows placeholder values while it asks FilesRepository for the full details. Both paths write a
 * copy of the private ViewModelState, and uiFileInfoState maps that to FileInfoUiState.
 */
package com.zalvono.pssd.ui.info

import androidx.lifecycle.viewModelScope
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.extension.displayPath
import com.zalvono.pssd.extension.displaySize
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.FileModel
import com.zalvono.pssd.model.toBeeFile
import com.zalvono.pssd.repository.FilesRepository
import com.zalvono.pssd.repository.ResourceRepository
import com.zalvono.pssd.ui.base.BaseViewModel
import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import org.koin.core.component.KoinComponent

class FileInfoViewModel(
    private val filesRepository: FilesRepository,
    private val fileHelperRepository: FileHelperRepository,
    private val resourceRepository: ResourceRepository,
    ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : BaseViewModel(ioDispatcher), KoinComponent {

    /**
     * Starts empty and not loading. Each later change goes through update with copy, so any field
     * that is not named keeps its value.
     */
    private val viewModelState = MutableStateFlow(
        ViewModelState(
            beeFile = BeeFile.Empty,
            isLoading = false,
            isFileInfoFetchFailed = false,
            createTime = "",
            modifiedTime = "",
            size = "",
            path = ""
        )
    )

    /**
     * Started eagerly with the mapped initial state, so a collector gets a value at once, even
     * before any load runs.
     */
    val uiFileInfoState: StateFlow<FileInfoUiState> = viewModelState
        .map(ViewModelState::toUiState)
        .stateIn(viewModelScope, SharingStarted.Eagerly, viewModelState.value.toUiState())

    fun setFileInfo(beeFile: BeeFile) {
        launchOnIO {
            updateFileInfo(beeFile)
        }
    }

    /**
     * Works in two steps: the photo's own data is shown first with the loading flag set, then it
     * is replaced by the fetched file or marked as failed.
     */
    fun loadFileInfo(beePhoto: BeePhoto) {
        launchOnIO {
            updateFileInfo(beePhoto)
            val result = filesRepository.getFileInfo(beePhoto.fileID)
            // Any non-success result ends here. The '--' placeholders and the photo's modified
            // time stay, and isFileInfoFetchFailed makes toUiState hide create time, size and
            // path.
            if (result !is NetworkResult.Success) {
                viewModelState.update { it.copy(isLoading = false, isFileInfoFetchFailed = true) }
                return@launchOnIO
            }
            val file = (result.data as FileModel).toBeeFile(fileHelperRepository)
            updateFileInfo(file)
        }
    }

    private fun updateFileInfo(beeFile: BeeFile) {
        // The stored times are treated as seconds and multiplied by 1000 to get the milliseconds
        // Date expects, e.g. 90 becomes 90000.
        val createTime = resourceRepository.getDateTimeString(Date(beeFile.createTime * 1000))
        val modifiedTime = resourceRepository.getDateTimeString(Date(beeFile.modifiedTime * 1000))
        val size = beeFile.displaySize
        val path = beeFile.displayPath
        viewModelState.update {
            it.copy(
                beeFile = beeFile,
                isLoading = false,
                isFileInfoFetchFailed = false,
                createTime = createTime,
                modifiedTime = modifiedTime,
                size = size,
                path = path
            )
        }
    }

    /**
     * Only the modified time is known from the photo, so the other fields show '--' until the
     * fetch in loadFileInfo resolves.
     */
    private fun updateFileInfo(beePhoto: BeePhoto) {
        viewModelState.update {
            it.copy(
                beeFile = beePhoto.toBeeFile(fileHelperRepository),
                isLoading = true,
                isFileInfoFetchFailed = false,
                createTime = "--",
                modifiedTime = resourceRepository.getDateTimeString(Date(beePhoto.modifiedTime * 1000)),
                size = "--",
                path = "--"
            )
        }
    }
}
