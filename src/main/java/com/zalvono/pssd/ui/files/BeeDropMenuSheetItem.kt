/*
 * Defines the fixed set of upload-sheet actions, each pairing a string resource id for its label
 * with a drawable id for its icon. The companion list sets which actions the sheet shows and in
 * what order.
 */
package com.zalvono.pssd.ui.files

import com.zalvono.pssd.R

/**
 * name and icon are resource ids, not text or images, and the sheet resolves them with
 * stringResource and painterResource.
 */
sealed class BeeDropMenuSheetItem(
    val name: Int,
    val icon: Int,
) {
    object CreateFolder : BeeDropMenuSheetItem(R.string.upload_sheet_create_folder, R.drawable.ic_create_folder)
    object UploadPhotos : BeeDropMenuSheetItem(R.string.upload_sheet_upload_photos, R.drawable.ic_upload_photos)
    object UploadFiles : BeeDropMenuSheetItem(R.string.upload_sheet_upload_files, R.drawable.ic_upload_files)
    object TakePhoto : BeeDropMenuSheetItem(R.string.upload_sheet_take_photo, R.drawable.ic_take_photo)
    object Recording : BeeDropMenuSheetItem(R.string.upload_sheet_recording, R.drawable.ic_recording)

    companion object {
        val items = listOf(CreateFolder, UploadPhotos, UploadFiles, TakePhoto, Recording)
    }
}
