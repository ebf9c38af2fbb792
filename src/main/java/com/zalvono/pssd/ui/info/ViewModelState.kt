/*
 * Keeps the info screen's preformatted values and turns them into FileInfoUiState, adding
 * visibility flags that come from the fetch outcome and the file type.
 */
package com.zalvono.pssd.ui.info

import com.zalvono.pssd.model.BeeFile

/**
 * The strings arrive already formatted by the view model, so toUiState passes them through
 * unchanged and only computes the three visibility flags.
 */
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
     * A failed fetch hides create time, path and size; folders never show path and size.
     */
    fun toUiState() = FileInfoUiState(
        beeFile = beeFile,
        createTime = createTime,
        isCreateTimeVisible = !isFileInfoFetchFailed,
        modifiedTime = modifiedTime,
        size = size,
        isSizeVisible = !isFileInfoFetchFailed && beeFile.fileType !is BeeFile.FileType.Folder,
        path = path,
        isPathVisible = !isFileInfoFetchFailed && beeFile.fileType !is BeeFile.FileType.Folder
    )
}
