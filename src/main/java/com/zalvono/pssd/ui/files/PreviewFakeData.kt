/*
 * Builds fixed sample data for previews: one folder and two files, turned into UI items and paired
 * with an empty and a one-item selection state. The lists are joined folder first, then files, so
 * item positions follow that order. Everything lives in the companion object and is created once,
 * when it is first accessed.
 */
package com.zalvono.pssd.ui.files

import com.zalvono.pssd.extension.toFilesUiStateItem
import com.zalvono.pssd.model.BeeFile

class PreviewFakeData {
    companion object {
        /**
         * Private, so outside code sees the folder only through items and selectionItems.
         */
        private val folders: List<BeeFile> = listOf(
            BeeFile(
                "bb9edd5d-752d-4bf0-bf39-c66c08408b08",
                "5016582a-359c-11ee-be56-0242ac120002",
                "A_folder",
                "aaa/bbb/A_folder",
                0,
                1691399572,
                0,
                "8e16e33ee7f881dc1b098468457ad88b",
                "15262",
                "application/octet-stream",
                BeeFile.FileType.Folder,
                BeeFile.OpenWay.GoToFolder,
            ),
        )

        /**
         * Public so selectionModeState and previews can pick single files such as files[0].
         */
        val files: List<BeeFile> = listOf(
            BeeFile(
                "9f2c88f5-b5d1-42b6-95e6-a675a692b9f4",
                "2824555d-781b-48ad-aec1-4f383ad97f26",
                "b_file.png",
                "aaa/bbb/b_file.png",
                0,
                1691383655,
                0,
                "ce2510a420325062a010f018e0b35f16",
                "15263",
                "image/*",
                BeeFile.FileType.Image,
                BeeFile.OpenWay.Lightbox,
            ),
            BeeFile(
                "6137645f-b380-43fd-96af-0b3ed9733700",
                "0df2c9da-7308-424a-9173-dc9118c51cd3",
                "c_file.mp4",
                "aaa/bbb/c_file.mp4",
                0,
                1691383831,
                0,
                "69bc9a1d84b415778b9d6860a1f327af",
                "15264",
                "video/*",
                BeeFile.FileType.Video,
                BeeFile.OpenWay.Lightbox,
            ),
        )

        /**
         * Three items in order: the folder, b_file.png and c_file.mp4. Every folder is marked
         * clickable and every item enabled.
         */
        val items: List<FilesUiState.Item> = folders
            .plus(files)
            .map { it.toFilesUiStateItem(isFolderClickable = true, isEnable = true) }

        /**
         * Built the same way as items, giving a separate list with equal contents.
         */
        val selectionItems: List<FilesUiState.Item> = folders
            .plus(files)
            .map { it.toFilesUiStateItem(isFolderClickable = true, isEnable = true) }

        /**
         * Same values as SelectionModeState.createDefault, built by hand.
         */
        val emptySelectionModeState = SelectionModeState<BeeFile>(
            isEnable = false,
            isDownloadButtonEnable = false,
            isShareButtonEnable = false,
            isInfoButtonEnable = false,
            selectedList = listOf(),
            isSelectedList = listOf(),
        )

        /**
         * With isSelectedList of true and false, isSelected(0) is true and isSelected(1) is false.
         * isSelected(2) falls outside the list, so it is false. selectedItemCount is 1.
         */
        val selectionModeState = SelectionModeState<BeeFile>(
            isEnable = true,
            isDownloadButtonEnable = true,
            isShareButtonEnable = true,
            isInfoButtonEnable = true,
            selectedList = listOf(files[0]),
            isSelectedList = listOf(true, false),
        )
    }
}
