/*
 * Shows a bottom sheet that asks the user to choose the original (Heic) or compatible (Jpg) format
 * for merged photos before sharing or saving them. rememberSelectMergePhotoFileTypeSheetState
 * keeps the current SelectMergePhotoFileTypeState and a modal sheet state, and builds a
 * SelectMergePhotoFileTypeSheetState holder around both. SelectMergePhotoFileTypeSheet draws that
 * holder inside BeeDriveBottomSheet, where the row labels depend on the holder's action. Tapping a
 * row starts hiding the sheet, asks the state for the photos of the tapped type through
 * getNewPhotos, and passes the action and those photos to onDoAction.
 */
package com.zalvono.pssd.ui.base

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.common.BeeDriveBottomSheet
import com.zalvono.pssd.ui.common.SelectMergePhotoFileTypeState
import com.zalvono.pssd.ui.common.beeDriveActionSheetBackground
import kotlinx.coroutines.launch

/**
 * Returns a holder that pairs the chosen merge state with the sheet's show and hide state, and
 * lets callers replace the chosen state through its update callback.
 */
@Composable
fun rememberSelectMergePhotoFileTypeSheetState(): SelectMergePhotoFileTypeSheetState {

    // Held with remember, not rememberSaveable, so the chosen state resets to Default on
    // configuration change.
    var selectMergePhotoFileTypeState: SelectMergePhotoFileTypeState by remember {
        mutableStateOf(SelectMergePhotoFileTypeState.Default)
    }
    // Starts Hidden, so the sheet stays off screen until something expands it through this sheet
    // state.
    val sheetState = rememberModalBottomSheetState(initialValue = ModalBottomSheetValue.Hidden)

    // Keyed on the current state, so each onUpdateSelectMergePhotoFileTypeState write recomposes
    // and builds a fresh holder carrying the new value.
    return remember(selectMergePhotoFileTypeState, sheetState) {
        SelectMergePhotoFileTypeSheetState(selectMergePhotoFileTypeState, sheetState = sheetState, onUpdateSelectMergePhotoFileTypeState = { newState ->
            selectMergePhotoFileTypeState = newState
        })
    }
}

@Composable
fun SelectMergePhotoFileTypeSheet(
    state: SelectMergePhotoFileTypeSheetState,
    onDoAction: (SelectMergePhotoFileTypeState.Action, List<BeePhoto>) -> Unit
) {
    val sheet = state.sheetState
    // The holder is read only when a row is tapped, so the action and the photo list come from the
    // holder passed in at the most recent composition.
    val onClick: (SelectMergePhotoFileTypeState.Type) -> Unit = { clickType ->
        val currentSelectMergePhotoFileTypeState = state.selectMergePhotoFileTypeState
        val action = currentSelectMergePhotoFileTypeState.action
        val newPhotos = currentSelectMergePhotoFileTypeState.getNewPhotos(clickType)
        onDoAction(action, newPhotos)
    }

    BeeDriveBottomSheet(sheetState = sheet) {
        Content(state = state, onClick = onClick)
    }
}

@Composable
private fun Content(
    modifier: Modifier = Modifier,
    state: SelectMergePhotoFileTypeSheetState,
    onClick: (SelectMergePhotoFileTypeState.Type) -> Unit
) {
    // Both label choices below are exhaustive when expressions over Share and Download with no
    // else branch, so a new action value will not compile until it gets its own labels here.
    val action = state.selectMergePhotoFileTypeState.action
    Column(
        modifier = modifier
            .fillMaxWidth()
            .beeDriveActionSheetBackground()
            .windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Header()

        val originalFormatTypeTitle = when (action) {
            SelectMergePhotoFileTypeState.Action.Share -> stringResource(id = R.string.share_original_format)
            SelectMergePhotoFileTypeState.Action.Download -> stringResource(id = R.string.save_original_format)
        }
        // The original-format row always comes first and maps to Heic, and the compatible row
        // below it maps to Jpg, whatever the action.
        Item(title = originalFormatTypeTitle, type = SelectMergePhotoFileTypeState.Type.Heic, state = state, onClick = onClick)

        val compatibleFormatTypeTitle = when (action) {
            SelectMergePhotoFileTypeState.Action.Share -> stringResource(id = R.string.share_compatible_format)
            SelectMergePhotoFileTypeState.Action.Download -> stringResource(id = R.string.save_compatible_format)
        }
        Item(title = compatibleFormatTypeTitle, type = SelectMergePhotoFileTypeState.Type.Jpg, state = state, onClick = onClick)
    }
}

/**
 * Draws the fixed title and description with 24, 16 and 24 dp of spacing, then a divider that
 * separates them from the choice rows.
 */
@Composable
private fun Header() {

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.size(24.dp))

        Text(
            modifier = Modifier.padding(horizontal = 16.dp),
            text = stringResource(id = R.string.select_merged_format_photos_title),
            style = BeeFont.LF3,
            color = LightMode.C1
        )

        Spacer(Modifier.size(16.dp))

        Text(
            modifier = Modifier.padding(horizontal = 16.dp),
            text = stringResource(id = R.string.select_merged_format_photos_description),
            style = BeeFont.LF6,
            color = LightMode.C1
        )

        Spacer(Modifier.size(24.dp))

        DividerLine()
    }
}

/**
 * Draws one full-width tappable row for a format type, and the whole row width is the tap target.
 */
@Composable
private fun Item(
    title: String,
    type: SelectMergePhotoFileTypeState.Type,
    state: SelectMergePhotoFileTypeSheetState,
    onClick: (SelectMergePhotoFileTypeState.Type) -> Unit
) {
    // The scope is tied to this row's composition, so leaving composition cancels a hide that is
    // still running.
    val scope = rememberCoroutineScope()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // launch does not block, so onClick below runs at once and onDoAction fires while
                // the sheet may still be closing.
                scope.launch { state.hide() }
                onClick.invoke(type)
            },
        contentAlignment = Alignment.CenterStart
    ) {
        Text(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 13.dp),
            text = title,
            style = BeeFont.LF6,
            color = LightMode.C1
        )
    }
}

@Preview
@Composable
private fun ContentPreview() {
    val context = LocalContext.current
    // Fonts are set up with the preview context first because the Text styles come from BeeFont.
    initFont(context)
    // The white background stands in for the sheet backdrop, so the dark LightMode.C1 text can be
    // seen in the preview.
    val modifier = Modifier.background(color = Color.White)
    // Expanded so the content is visible, and the no-op onUpdateSelectMergePhotoFileTypeState keeps
    // the preview state at its default.
    val state = SelectMergePhotoFileTypeSheetState(
        selectMergePhotoFileTypeState = SelectMergePhotoFileTypeState.Default,
        sheetState = rememberModalBottomSheetState(initialValue = ModalBottomSheetValue.Expanded),
        onUpdateSelectMergePhotoFileTypeState = {

        }
    )
    // The no-op click handler keeps preview taps from doing anything.
    val onClick: (SelectMergePhotoFileTypeState.Type) -> Unit = {

    }
    Content(modifier = modifier, state = state, onClick = onClick)
}
