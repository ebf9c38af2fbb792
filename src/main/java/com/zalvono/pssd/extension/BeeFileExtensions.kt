package com.zalvono.pssd.extension

import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.ui.files.FilesUiState
import com.zalvono.pssd.util.Utils

fun BeeFile.toFilesUiStateItem(
    isFolderClickable: Boolean,
    isEnable: Boolean,
): FilesUiState.Item {
    // Any fileType other than Folder becomes a File item, which can always be swiped.
    return if (fileType is BeeFile.FileType.Folder) {
        FilesUiState.Item.Folder(
            beeFile = this,
            isClickable = isFolderClickable,
            isEnable = isEnable,
        )
    } else {
        FilesUiState.Item.File(
            beeFile = this,
            isSwipeEnable = true,
            isEnable = isEnable,
        )
    }
}

val BeeFile.displaySize: String
    // Folders show "-" instead of a byte count.
    get() = if (fileType is BeeFile.FileType.Folder) {
        "-"
    } else {
        Utils.getFileSizeStringByBytes(size)
    }

val BeeFile.displayPath: String
    get() = Utils.unifyRemoteDisplayPath(path)
