package com.zalvono.pssd.ui.homemain

import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.guide.YearMonthFolderGuideSheet
import kotlinx.coroutines.launch

const val Last_Thumbnail_Index = 4
private const val Max_Thumbnail_Count = 5
private const val Show_Thumbnail_Shadow_Min_Index = 5
private const val Thumbnail_Ratio = 1.1666666f
private val Thumbnails_Row_Arrangement_Space = 4.dp

@Composable
fun HomeMainScreen(
    homeMainViewModel: HomeMainViewModel,
    beeDropRaised: Boolean = false,
    beeDropOffsetY: Int = 0,
    onFocusBackupNoticeDialogGoToClick: () -> Unit,
    onBackupPicturesRowClick: () -> Unit = { },
) {
    val composableScope = rememberCoroutineScope()
    val isFocusBackupNoticeDialogShown by
        homeMainViewModel.isFocusBackupNoticeDialogShownStateFlow().collectAsState()
    val isBatteryOptimizeShown by homeMainViewModel.showBatteryOptimizeStatus
    val isYearMonthFolderGuideSheetShown by
        homeMainViewModel.showYearMonthFolderGuideSheetStateFlow.collectAsState()
    // With the half-expanded state skipped, show() opens the sheet fully.
    val yearMonthFolderGuideSheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        skipHalfExpanded = true,
    )
    // When raised, the button shifts up by beeDropOffsetY pixels (a negative y moves it up), and
    // it animates back to zero when lowered.
    val beeDropButtonOffset by animateIntOffsetAsState(
        targetValue = if (beeDropRaised) IntOffset(
            x = 0,
            y = -beeDropOffsetY
        ) else IntOffset.Zero,
        label = "beeDropButtonOffset"
    )
    // Padding comes before background, so the white fill sits inside the 16dp side margins.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 16.dp, end = 16.dp)
            .background(colorResource(id = R.color.white)),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        HomeMainScreenTopBar(homeMainViewModel)
        Spacer(Modifier.height(24.dp))
        StorageCapabilityCard(homeMainViewModel)
        Spacer(Modifier.height(24.dp))
        BackupCard(homeMainViewModel, onBackupPicturesRowClick = onBackupPicturesRowClick)
        Spacer(Modifier.weight(1f))
        BeeDropButton(
            homeMainViewModel,
            beeDropButtonOffset
        )
        Spacer(Modifier.height(36.dp))
        // The battery-optimize dialog takes precedence, so the focus-backup notice appears only
        // while it is hidden.
        if (isBatteryOptimizeShown) {
            TurnOffBatteryOptimizeDialog(homeMainViewModel)
        } else {
            if (isFocusBackupNoticeDialogShown) {
                // Both buttons mark the notice as shown. Go-to also forwards to the caller.
                FocusBackupNoticeDialog(
                    onCancelClick = {
                        homeMainViewModel.setFocusBackupNoticeDialogShown()
                    },
                    onGoToClick = {
                        homeMainViewModel.setFocusBackupNoticeDialogShown()
                        onFocusBackupNoticeDialogGoToClick()
                    }
                )
            }
        }
    }
    // Opens the guide sheet whenever the view model asks for it.
    LaunchedEffect(isYearMonthFolderGuideSheetShown) {
        if (isYearMonthFolderGuideSheetShown) {
            // Launched in composableScope, not the effect's own scope, so show() and the call
            // after it are not cancelled when the key changes and this effect restarts. The view
            // model is told only after show() has finished.
            composableScope.launch {
                yearMonthFolderGuideSheetState.show()
                homeMainViewModel.setYearMonthFolderGuideSheetShown()
            }
        }
    }
    YearMonthFolderGuideSheet(
        yearMonthFolderGuideSheetState,
        {
            // The guide is confirmed only after the sheet has finished hiding.
            composableScope.launch {
                yearMonthFolderGuideSheetState.hide()
                homeMainViewModel.confirmYearMonthFolderGuide()
            }
        },
        {
            // Dismissing hides the sheet without confirming the guide.
            composableScope.launch {
                yearMonthFolderGuideSheetState.hide()
            }
        },
    )
}
