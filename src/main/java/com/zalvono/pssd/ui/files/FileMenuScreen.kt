/*
 * Drives a file context menu shown in a modal bottom sheet. Callers hold a MutableState of
 * FileMenuSheetState that pairs the sheet's animation state with whether a BeeFile is selected.
 * openFileMenu and closeFileMenu swap the variant while reusing the same bottom sheet state, then
 * animate the sheet. FileMenuSheet recomposes from that shared state, and its content picks a
 * layout from the current variant and the file's type. Each menu action is passed back to the
 * caller through a callback with the chosen BeeFile.
 */
package com.zalvono.pssd.ui.files

import android.annotation.SuppressLint
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.common.BeeDriveBottomSheet
import com.zalvono.pssd.ui.common.BeeFileIcon
import com.zalvono.pssd.ui.common.beeDriveActionSheetBackground
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Shown variant is stored before show() suspends, so the sheet's content already has the
 * selected file when the open animation starts. The bottom sheet state carries over unchanged,
 * which keeps the sheet that FileMenuSheet renders the same object.
 */
@OptIn(ExperimentalMaterialApi::class)
fun openFileMenu(coroutineScope: CoroutineScope, fileMenuSheetState: MutableState<FileMenuSheetState>, beeFile: BeeFile) {
    coroutineScope.launch {
        val currentState = fileMenuSheetState.value.bottomSheetState
        fileMenuSheetState.value = FileMenuSheetState.Shown(currentState, beeFile)
        currentState.show()
    }
}

/**
 * The state becomes Dismissed before hide() runs, so the content switches to its empty branch
 * while the sheet is still animating closed.
 */
@OptIn(ExperimentalMaterialApi::class)
fun closeFileMenu(coroutineScope: CoroutineScope, fileMenuSheetState: MutableState<FileMenuSheetState>) {
    coroutineScope.launch {
        val currentState = fileMenuSheetState.value.bottomSheetState
        fileMenuSheetState.value = FileMenuSheetState.Dismissed(currentState)
        currentState.hide()
    }
}

/**
 * The sheet is driven by the bottom sheet state stored inside fileMenuSheetState. The open and
 * close helpers therefore control it by changing that shared MutableState. Reading state.value
 * here and in the content subscribes this composable to those changes.
 */
@OptIn(ExperimentalMaterialApi::class)
@SuppressLint("CoroutineCreationDuringComposition")
@Composable
fun FileMenuSheet(fileMenuSheetState: MutableState<FileMenuSheetState>,
                  onInfoClick: (BeeFile) -> Unit,
                  onShareClick: (BeeFile) -> Unit,
                  onDownloadClick: (BeeFile) -> Unit) {
    val coroutineScope = rememberCoroutineScope()
    val currentState = fileMenuSheetState.value.bottomSheetState
    val sheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Hidden, skipHalfExpanded = false)
    BeeDriveBottomSheet(
        sheetState = currentState,
         sheetContent = {
             FileMenuSheetContent(
                 fileMenuSheetState,
                 onInfoClick,
                 onShareClick,
                 onDownloadClick
             )
         }
    )

}

/**
 * The default no-op callbacks let the previews call this with only the state.
 */
@Composable
private fun FileMenuSheetContent(state: MutableState<FileMenuSheetState>,
                         onInfoClick: (BeeFile) -> Unit = { },
                         onShareClick: (BeeFile) -> Unit = { },
                         onDownloadClick: (BeeFile) -> Unit = { }) {
    if (state.value is FileMenuSheetState.Shown) {
        // The cast is safe because the branch above has already checked the same state.value read.
        val beeFile = (state.value as FileMenuSheetState.Shown).beeFile

        Column(modifier = Modifier
            .beeDriveActionSheetBackground()
            .windowInsetsPadding(WindowInsets.navigationBars),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {

            // Folders only get the header; files also get share and download actions
            if (beeFile.fileType !is BeeFile.FileType.Folder) {
                FileMenuSheetHeader(beeFile, onInfoClick)
                DividerLine()
                FileMenuSheetItem(text = stringResource(id = R.string.share)) { onShareClick(beeFile) }
                FileMenuSheetItem(text = stringResource(id = R.string.download)) { onDownloadClick(beeFile) }
            } else {
                FileMenuSheetHeader(beeFile, onInfoClick)
            }
        }
    } else {
        // Any state other than Shown renders an empty Text instead of the menu.
        Text("")
    }
}

/**
 * The row is laid out as 8dp, icon, 8dp, name, 12dp, 24dp info button, 16dp. Only the name box has
 * a weight, so a long name takes the leftover width and the info button stays at the right edge.
 */
@Composable
private fun FileMenuSheetHeader(file: BeeFile, onInfoClick: (BeeFile) -> Unit) {
    val name = file.name
    // This adds 12dp of top space above the 56dp row.
    Spacer(modifier = Modifier.size(12.dp))
    Row (
        modifier = Modifier
            .height(56.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ){
        Spacer(modifier = Modifier.size(8.dp))
        BeeFileIcon(file)

        Spacer(modifier = Modifier.size(8.dp))

        // weight(1f) takes all width left after the fixed-size siblings are measured.
        Box(
            modifier = Modifier
                .weight(weight = 1.0f)
        ) {
            FileName(name)
        }

        Spacer(modifier = Modifier.size(12.dp))

        // Tapping the info icon passes the whole BeeFile to the caller's callback. The icon has a
        // null contentDescription, so screen readers get no label for it.
        IconButton(
            onClick = { onInfoClick(file) },
            modifier = Modifier.size(24.dp)
        ) {
            Icon(
                painter = painterResource(R.drawable.eds_img_info_s16_light),
                contentDescription = null
            )
        }
        Spacer(modifier = Modifier.size(16.dp))
    }
}

/**
 * The whole full-width row is the tap target, not just the text. With 13dp vertical padding on
 * each side, the row's height is the text height plus 26dp.
 */
@Composable
private fun FileMenuSheetItem(text: String, onClick: () -> Unit) {
    Row (
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ){
        Text(
            text = text,
            color = LightMode.C1,
            style = BeeFont.LF6,
            modifier = Modifier.padding(
                horizontal = 16.dp,
                vertical = 13.dp
            )
        )
    }
}

/**
 * initFont runs before composing so the BeeFont styles used by the items are ready. The sheet
 * state starts Expanded, but only the content composable is rendered.
 */
@Preview
@Composable
private fun FolderMenuSheetContentPreview() {
    val context = LocalContext.current
    initFont(context)
    @OptIn(ExperimentalMaterialApi::class)
    val bottomSheetState = rememberModalBottomSheetState(initialValue = ModalBottomSheetValue.Expanded)
    val fileMenuSheetState = remember {
        // The preview reads items[0] and casts it to FilesUiState.Item. The cast throws if that
        // entry is some other item type.
        mutableStateOf<FileMenuSheetState>(FileMenuSheetState.Shown(bottomSheetState, (PreviewFakeData.items[0] as FilesUiState.Item).beeFile))
    }
    FileMenuSheetContent(fileMenuSheetState)
}

@Preview
@Composable
private fun FileMenuSheetContentPreview() {

    val context = LocalContext.current
    initFont(context)
    @OptIn(ExperimentalMaterialApi::class)
    val bottomSheetState = rememberModalBottomSheetState(initialValue = ModalBottomSheetValue.Expanded)
    val fileMenuSheetState = remember {
        // This works like the other preview, but uses items[2] to render the content for a
        // different file.
        mutableStateOf<FileMenuSheetState>(FileMenuSheetState.Shown(bottomSheetState, (PreviewFakeData.items[2] as FilesUiState.Item).beeFile))
    }
    FileMenuSheetContent(fileMenuSheetState)
}
