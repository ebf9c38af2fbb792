package com.zalvono.pssd.ui.homemain

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.BeeCard
import com.zalvono.pssd.util.DateUtil
import java.util.Date

/**
 * Used both in the width calculation and as the Row spacing, so the five thumbnails add up to the
 * row width.
 */
private val Thumbnails_Row_Arrangement_Space = 4.dp

@Composable
fun BackupInitCard(homeMainViewModel: HomeMainViewModel) {
    BeeCard(stringResource(R.string.photo_backup), {
        homeMainViewModel.sendUiAction(HomeMainViewModel.UiAction.OpenBackupSettingActivity)
    }) {

        Text(
            stringResource(
                homeMainViewModel.backupCardStatus.value.display),
            Modifier.padding(top = 4.dp).widthIn(max = 220.dp), LightMode.C1,
            maxLines = 2, style = BeeFont.LF6
        )


    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BackupPicturesRow(thumbnailsState: ThumbnailsState, lastBackupTime: Long, onBackupPicturesRowClick: () -> Unit) {
    val cfg = LocalConfiguration.current
    // five thumbnails share the screen width left after padding and spacing
    val size = (cfg.screenWidthDp.dp - 16.dp * 4/*padding*/ - Thumbnails_Row_Arrangement_Space * 4/*space*/) / 5
    // With a 360dp screen, the width is (360 − 64 − 16) / 5 = 56dp and the height is 56 /
    // 1.1666666 ≈ 48dp, so each thumbnail is wider than it is tall.
    val height = size / 1.1666666F

    // Kept with remember so recomposition reuses one options object.
    val options = remember { RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop() }

    Card(
        onClick = onBackupPicturesRowClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp, 0.dp, 20.dp, 20.dp),
        backgroundColor = LightMode.C20.copy(0.08f),
        elevation = 0.dp
    ) {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            Spacer(modifier = Modifier.height(16.dp))
            // The minimum height keeps the row's space even when there are no thumbnails.
            Row(modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = height)
                .padding(start = 16.dp, end = 16.dp), horizontalArrangement = Arrangement.spacedBy(Thumbnails_Row_Arrangement_Space), verticalAlignment = Alignment.Top) {
                // Always five slots, with the index guard skipping any that have no thumbnail.
                // Only the fifth can show the shadow with the count of thumbnails not shown.
                for (i in 0..4) {
                    if (i < thumbnailsState.size) {
                        HomeThumbnail(
                            thumbnailsState[i], size, height, thumbnailsState.invisibleThumbnailCount,
                            i == 4 && thumbnailsState.isInvisibleThumbnailShadowVisible, options
                        )
                    }
                }
            }

            // A time of 0 means no backup yet and shows "---". Any other value is read as epoch
            // milliseconds.
            Text(
                stringResource(R.string.last_backup) + ": " + if (lastBackupTime == 0L) "---" else DateUtil.getDayDateTimeString(
                    Date(lastBackupTime)
                ),
                Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp), LightMode.C1, style = BeeFont.LF9
            )
            Spacer(modifier = Modifier.height(16.dp))

        }
    }
}
