package com.zalvono.pssd.ui.files

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material.pullrefresh.rememberPullRefreshState
import androidx.compose.material.ripple.LocalRippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.common.LightRippleTheme
import com.zalvono.pssd.ui.common.ProgressUI
import com.zalvono.pssd.ui.common.detectToShowSnackbar
import com.zalvono.pssd.ui.theme.AppCompatTheme

// The FilesScreen composable: lays out the title bar, the selection top bar,
// the file list with pull-to-refresh, and wires the progress and snackbar hooks.
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun FilesScreen(
    modifier: Modifier = Modifier,
    uiState: FilesUiState,
    isFabShifted: Boolean = false,
    fabShift: Int = 0,
    onBackClick: () -> Unit = {},
    onFolderClick: (FilesUiState.Item.Folder) -> Unit = {},
    onFileClick: (FilesUiState.Item.File) -> Unit = {},
    onFileLongClick: (FilesUiState.Item.File) -> Unit = {},
    onSelectionClose: () -> Unit = {},
    onSelectionAll: () -> Unit = {},
    onSelectionDelete: () -> Unit = {},
    onSortClick: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onBeeFileClick: (BeeFile) -> Unit = {},
    onAddClick: () -> Unit = {},
    onRetryClick: () -> Unit = {},
    onSnackbarEvent: (SnackbarState) -> Unit = {}
){
    // Remembered once, so the initial value never tracks later states; it is reassigned from
    // uiState on every recomposition further down before ProgressUI reads it.
    val progressBarVisible = remember{ mutableStateOf(uiState.isProgressBarVisible) }

    val pullRefreshState = rememberPullRefreshState(uiState.isRefreshing, onRefresh)
    val isFabVisible = remember { mutableStateOf(true) }
    val fabOffset = animateIntOffsetAsState(
        targetValue = when {
            // A negative y moves the button up, e.g. a fabShift of 120 gives a target offset of
            // (0, -120) pixels; the change is animated rather than applied at once.
            isFabShifted -> IntOffset(0, -fabShift)
            else -> IntOffset.Zero
        }, label = "floatngButtonOffset"
    )

    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Box(
            modifier = Modifier
                .wrapContentSize(),
            contentAlignment = Alignment.TopStart
        ) {
            // A blank or whitespace-only title falls back to the files tab label.
            TitleBar(uiState.title.ifBlank { stringResource(id = R.string.tab_files) }, uiState.isBackButtonVisible, onBackClick)

            // Sliding by minus its own height brings the selection bar in from above the title and
            // sends it back the same way.
            AnimatedVisibility(
                uiState.selectionModeState.isEnable,
                enter = slideInVertically { -it },
                exit = slideOutVertically { -it }
            ) {
                SelectionModeTopBar(
                    uiState.selectionModeState.selectedItemCount,
                    false,
                    onSelectionClose,
                    onSelectionAll,
                    onSelectionDelete
                )
            }
        }

        // The negative zIndex draws the list behind the title box, so the selection bar sliding
        // over it and the title bar shadow stay visible above the content.
        Box(modifier = Modifier.zIndex(-1f).fillMaxSize().pullRefresh(pullRefreshState, uiState.isPullRefreshEnable), contentAlignment = Alignment.TopCenter) {
            // The scroll flag is inverted before it reaches setFabVisible, so the button's
            // visibility is always the opposite of what the list reports.
            FilesContent(uiState, onFolderClick = onFolderClick, onFileClick = onFileClick, onFileLongClick = onFileLongClick, onSortClick = onSortClick,
                onListScroll = { setFabVisible(isFabVisible, !it) }, onBeeFileClick = onBeeFileClick, onAddClick = onAddClick)

            PullRefreshIndicator(uiState.isRefreshing, pullRefreshState, Modifier)
        }
    }

    // The light ripple applies only inside FilesScreenBody, not to the title bar or list above.
    CompositionLocalProvider(
        LocalRippleTheme provides LightRippleTheme
    ) {
        FilesScreenBody(uiState, onRetryClick, isFabVisible, fabOffset)
    }

    progressBarVisible.value = uiState.isProgressBarVisible
    ProgressUI(progressBarVisible)

    uiState.snackbarState.detectToShowSnackbar(onSnackbarEvent)

    // System back uses the same callback as the title bar back button.
    BackHandler(onBack = onBackClick)
}

@Composable private fun TitleBar(title: String, showBackButton: Boolean, onBackClick: () -> Unit) {
    val focusRequester = remember { FocusRequester() }
    // The constant key runs this once when the title bar enters composition, not on every
    // recomposition.
    LaunchedEffect(true) {
        focusRequester.requestFocus()
    }
    // Title
    TopAppBar(title = { Text(text = title, maxLines = 1) },
        navigationIcon = {
            if (showBackButton) {
                IconButton(onClick = onBackClick) {
                    Icon(
                        painter = painterResource(id = R.drawable.arrow_left),
                        tint = AppCompatTheme.colors.topBarNavigationIcon,
                        contentDescription = "TitleBar Back Button",
                        modifier = Modifier
                            .padding(14.dp)
                            .size(24.dp)
                    )
                }
            }
        },
        backgroundColor = AppCompatTheme.colors.topBarBackground, contentColor = AppCompatTheme.colors.topBarContent,
        modifier = Modifier.focusRequester(focusRequester).shadow(elevation = 4.dp)
    )
}
