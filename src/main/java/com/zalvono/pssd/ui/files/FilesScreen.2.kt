package com.zalvono.pssd.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalvono.pssd.R
import com.zalvono.pssd.extension.toPx
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.MiddleEllipsisText
import com.zalvono.pssd.ui.common.TopIconActionButton

// Floating action button content of FilesScreen.
@Composable
private fun FilesScreenFabContent(
    filesUiState: FilesUiState,
    smoothScrollToTop: () -> Unit,
    isFloatingButtonVisible: MutableState<Boolean>,
    goToToolBarPosition: State<IntOffset>
) {
    // Reading both .value properties here makes this scope recompose whenever the visibility or
    // the toolbar offset changes.
    FloatingButton(
            isFloatingButtonVisible.value,
            filesUiState.isFloatingButtonEnable,
            goToToolBarPosition.value,
            smoothScrollToTop,
    )
}

/**
 * Chooses the list or the empty view from the state type alone. All callbacks go only to the list.
 */
@Composable
fun BoxScope.FilesContent(
    uiState: FilesUiState,
    onFolderClick: (FilesUiState.Item.Folder) -> Unit,
    onFileLongClick: (FilesUiState.Item.File) -> Unit,
    onFileClick: (FilesUiState.Item.File) -> Unit,
    onScrollToBottom: () -> Unit,
    onScrolling: (Boolean) -> Unit,
    onFileMenuButtonClick: (BeeFile) -> Unit,
    onSortHeaderClick: () -> Unit,
) {
    when (uiState) {
        is FilesUiState.HasFiles -> {
            HasFilesContentWithNoOverScrollEffect(
                    uiState,
                    onFolderClick,
                    onFileLongClick,
                    onFileClick,
                    onScrollToBottom,
                    onScrolling,
                    onFileMenuButtonClick,
                    onSortHeaderClick,
            )
        }

        is FilesUiState.NoFile -> {
            // A NoFile state with isNoFileStatusVisible false draws nothing at all, not even an
            // empty placeholder.
            if (uiState.isNoFileStatusVisible) {
                NoFileContent()
            }
        }
    }
}

@Composable
private fun TitleBar(
        title: String,
        isBackVisible: Boolean,
        onClickBack: () -> Unit
) {
    Box(
            modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .background(LightMode.C18),
            contentAlignment = Alignment.Center
    ) {
        Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
        ) {
            if (isBackVisible) {
                TopIconActionButton(
                        R.drawable.bt_back,
                        stringResource(id = R.string.str_null),
                        ColorFilter.tint(Color.Black),
                        onClickBack
                )
            }
            // Only paired with the back button. With SpaceBetween, the button stays at the start
            // and this 16dp spacer goes to the end.
            if (isBackVisible) {
                Spacer(Modifier.size(16.dp))
            }
        }

        // Drawn after the Row, so the title sits over it and spans the full bar width. maxHeight
        // is the same 56dp as the bar, converted to pixels, so keep both in step if the bar height
        // changes.
        MiddleEllipsisText(
                modifier = Modifier.fillMaxWidth(),
                color = LightMode.C1,
                text = title,
                textAlign = TextAlign.Center,
                minTextSize = 20.sp,
                maxTextSize = 26.sp,
                maxHeight = 56.dp.toPx().toInt(),
                layoutPadding = 16.dp.toPx().toInt()
        )
    }
}
