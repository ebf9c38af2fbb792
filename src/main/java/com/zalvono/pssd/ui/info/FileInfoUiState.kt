/*
 * Formatted strings for a file's info screen; creation time, size and path carry visibility flags,
 * modified time has none.
 */
package com.zalvono.pssd.ui.info

import com.zalvono.pssd.model.BeeFile

data class FileInfoUiState(
    val beeFile: BeeFile,

    val createTime: String,
    val isCreateTimeVisible: Boolean,

    val modifiedTime: String,

    val size: String,
    val isSizeVisible: Boolean,

    val path: String,
    val isPathVisible: Boolean,
)
