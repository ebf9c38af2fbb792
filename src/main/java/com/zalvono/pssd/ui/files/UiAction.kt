/*
 * Sealed set of UI commands, each carrying only what is needed to show messages or a sheet, view,
 * install or share file URIs, or leave selection mode.
 */
package com.zalvono.pssd.ui.files

import android.net.Uri
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.SelectMergePhotoFileTypeState

sealed class UiAction {
    data class ShowToast(val message: String) : UiAction()
    data class ShowSnackbar(val state: SnackbarState) : UiAction()
    data class ShowSelectMergePhotoFileTypeSheet(val selectMergePhotoFileTypeState: SelectMergePhotoFileTypeState) : UiAction()
    data class ViewFile(val fileUri: Uri) : UiAction()
    data class InstallApk(val fileUri: Uri) : UiAction()
    data class ShareFile(val fileName: String, val fileUri: Uri, val mimeType: String) : UiAction()
    /**
     * One MIME type covers the whole URI list.
     */
    data class ShareFiles(val fileUriList: List<Uri>, val mimeType: String) : UiAction()
    /**
     * Carries no data, so a single shared instance serves every use.
     */
    object DisableSelectionMode : UiAction()
}
