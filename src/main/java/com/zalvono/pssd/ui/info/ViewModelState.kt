package com.zalvono.pssd.ui.info

import com.zalvono.pssd.model.BeeFile

internal data class ViewModelState(
    val beeFile: BeeFile,
    val isLoading: Boolean,
    val isFileInfoFetchFailed: Boolean,
    val createTime: String,
    val modifiedTime: String,
    val size: String,
    val path: String
) {

    /**
     * A failed fetch hides times, path and size and makes modified time read-only; folders never
     * show path and size.
     */
    fun toUiState() = FileInfoUiState(
        beeFile = beeFile,
        createTime = createTime,
        editableModifiedTime = !isFileInfoFetchFailed,
        modifiedTime = modifiedTime,
        size = size,
        showPathAndSize = !isFileInfoFetchFailed && beeFile.fileType !is BeeFile.FileType.Folder,
        path = path,
        showCreateAndModifiedTime = !isFileInfoFetchFailed
    )
}
