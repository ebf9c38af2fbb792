/*
 * Shows a selection-mode action bar that slides up from the bottom edge while selection mode is
 * enabled and slides back down when it is turned off. The public composable turns the share, info
 * and download taps into calls on the app view model, navigation and a caller-supplied permission
 * check. It then hands off to a private generic bar that draws three icon buttons, each enabled by
 * its own flag on the selection state.
 */
package com.zalvono.pssd.ui.home

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.base.AppViewModel
import com.zalvono.pssd.ui.common.selection.ItemSelectable
import com.zalvono.pssd.ui.files.PreviewFakeData
import com.zalvono.pssd.ui.files.SelectionModeState
import com.zalvono.pssd.ui.info.FileInfoViewModel

@Composable
private fun SelectionModeBottomNavigationPreview() {
    val previewContext = LocalContext.current
    initFont(previewContext)
    // The preview passes only a no-op download callback, so share and info fall back to their
    // empty default lambdas.
    val selectionModeState = PreviewFakeData.selectionModeState
    SelectionModeBottomNavigation(state = selectionModeState, onDownloadClick = {})
}

@Composable
fun SelectionModeBottomNavigation(
    appNavController: NavHostController,
    appViewModel: AppViewModel,
    fileInfoViewModel: FileInfoViewModel,
    itemSelectable: ItemSelectable<Any>,
    selectionModeState: SelectionModeState<Any>,
    onNotificationPermissionCheck: (List<Any>) -> Unit
) {
    val isVisible = selectionModeState.isEnable

    // Both offsets equal the bar's full height, so it enters from just below its own bounds and
    // exits back there.
    AnimatedVisibility(
        visible = isVisible,
        enter = slideInVertically(
            initialOffsetY = { fullHeight -> fullHeight }
        ),
        exit = slideOutVertically(
            targetOffsetY = { fullHeight -> fullHeight }
        )
    ) {
        SelectionModeBottomNavigation(
            state = selectionModeState,
            onShareClick = {
                appViewModel.shareFiles(selectionModeState.selectedList)
            },
            onInfoClick = {
                itemSelectable.setSelectionModeEnable(false)
                navigateToFileInfoScreen(
                    appNavController,
                    fileInfoViewModel,
                    selectionModeState.selectedList.first()
                )
            },
            onDownloadClick = {
                onNotificationPermissionCheck(selectionModeState.selectedList)
            }
        )
    }
}

@Composable
private fun <T> SelectionModeBottomNavigation(
    state: SelectionModeState<T>,
    onShareClick: () -> Unit = {},
    onInfoClick: () -> Unit = {},
    onDownloadClick: () -> Unit = {}
) {
    // Remembered so the same source survives recomposition; with indication null, the swallowing
    // click below draws no ripple.
    val interactionSource = remember {
        MutableInteractionSource()
    }
    // Consume clicks on the bar so they don't reach the content beneath it
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(LightMode.C18)
            .clickable(
                interactionSource = interactionSource,
                indication = null
            ) { },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        // Each item re-centers itself vertically, overriding the Row's Top alignment, and
        // SpaceBetween places share at the left edge, info in the middle and download at the
        // right.
        SelectionModeNavItem(
            modifier = Modifier.align(Alignment.CenterVertically),
            iconRes = R.drawable.tab_share,
            enabled = state.isShareButtonEnable,
            onClick = { onShareClick() }
        )
        SelectionModeNavItem(
            modifier = Modifier.align(Alignment.CenterVertically),
            iconRes = R.drawable.tab_info,
            enabled = state.isInfoButtonEnable,
            onClick = { onInfoClick() }
        )
        SelectionModeNavItem(
            modifier = Modifier.align(Alignment.CenterVertically),
            iconRes = R.drawable.tab_download,
            enabled = state.isDownloadButtonEnable,
            onClick = { onDownloadClick() }
        )
    }
}

@Composable
private fun SelectionModeNavItem(
    modifier: Modifier,
    @DrawableRes iconRes: Int,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // IconButton ignores taps while enabled is false, so the faded tint below is the only visible
    // sign of that state.
    IconButton(onClick = onClick, modifier = modifier, enabled = enabled) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            colorFilter = if (enabled) {
                ColorFilter.tint(LightMode.C20)
            } else {
                // The disabled state reuses the enabled colour at 40% alpha instead of a separate
                // colour.
                ColorFilter.tint(LightMode.C20.copy(alpha = 0.4f))
            }
        )
    }
}
