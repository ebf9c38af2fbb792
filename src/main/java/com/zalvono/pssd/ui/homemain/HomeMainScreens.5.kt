package com.zalvono.pssd.ui.homemain

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayout
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.BeeCard

@Composable
fun BackupCard(homeMainViewModel: HomeMainViewModel, onBackupPicturesRowClick: () -> Unit) {
    // Collected before the branch so every status recomposes when thumbnails change, though only
    // the waiting card uses them.
    val currentThumbnailsState by homeMainViewModel.thumbnailsState.collectAsState()

    when (homeMainViewModel.backupCardStatus.value) {
        is BackupCardStatus.BackupInit -> {
            BackupInitCard(homeMainViewModel)
        }
        is BackupCardStatus.BackupProcess -> {
            BackupProcessCard(homeMainViewModel)
        }
        is BackupCardStatus.BackupWaiting -> {
            BackupWaitingCard(homeMainViewModel, currentThumbnailsState)
            // The pictures row is shown only while waiting and only when there is at least one
            // thumbnail.
            if (currentThumbnailsState.isNotEmpty()) {
                BackupPicturesRow(
                    currentThumbnailsState,
                    homeMainViewModel.lastCompleteTime.value.toLong(),
                    onBackupPicturesRowClick
                )
            }
        }
        is BackupCardStatus.BackupOrganizing -> {
            BackupPendingCard(homeMainViewModel)
        }
        is BackupCardStatus.BackupManualPaused,
        is BackupCardStatus.BackupFail -> {
            // Paused and failed share the pending layout with organizing; the subtitle comes from
            // the status's own display resource.
            BackupPendingCard(homeMainViewModel)
        }
    }
}

@Composable
fun BackupPendingCard(homeMainViewModel: HomeMainViewModel) {
    BeeCard(
        stringResource(id = R.string.photo_backup),
        {
            // Tapping the card opens backup settings in every pending-style status.
            homeMainViewModel.sendUiAction(HomeMainViewModel.UiAction.OpenBackupSettingActivity)
        }
    ) {
        BackupPendingCardContent(
            stringResource(homeMainViewModel.backupCardStatus.value.display)
        )
    }
}

@Composable
private fun BeeCardText(
    modifier: Modifier,
    s: String
) {
    Text(
        text = s,
        modifier = modifier,
        style = BeeFont.LF6,
        color = LightMode.C1
    )
}

@Composable
private fun BeeCardIcon(
    modifier: Modifier,
    painter: Painter
) {
    Image(
        painter = painter,
        contentDescription = null,
        modifier = modifier
    )
}

@Composable
private fun BackupPendingCardContent(s: String) {
    ConstraintLayout(
        modifier = Modifier.fillMaxWidth()
    ) {
        val (text, icon, subtitle) = createRefs()
        BeeCardText(
            modifier = Modifier.constrainAs(text) {
                start.linkTo(parent.start)
                centerVerticallyTo(icon)
            },
            s = "",
        )
        // The icon is the only element tied to the parent's top, so both texts centre vertically
        // on it.
        BeeCardIcon(
            modifier = Modifier
                .constrainAs(icon) {
                    top.linkTo(parent.top)
                    start.linkTo(text.end)
                }
                .padding(end = 4.dp),
            painter = painterResource(R.drawable.ic_status_pending),
        )
        BeeCardText(
            modifier = Modifier.constrainAs(subtitle) {
                start.linkTo(icon.end)
                centerVerticallyTo(icon)
            },
            s = s
        )
    }
}
