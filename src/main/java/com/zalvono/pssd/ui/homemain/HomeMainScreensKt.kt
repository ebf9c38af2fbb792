package com.zalvono.pssd.ui.homemain

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.BeeCardBackGroundCornerType
import com.zalvono.pssd.ui.common.BeeCardBackgroundImage
import com.zalvono.pssd.ui.homemain.HomeMainViewModel.UiAction

/**
 * Idle backup card. Tapping it opens the backup settings screen.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BackupWaitingCard(
    homeMainViewModel: HomeMainViewModel,
    thumbnailsState: ThumbnailsState
) {
    // Only the top corners are rounded when thumbnails are shown below the card
    val shape: RoundedCornerShape = if (!thumbnailsState.isEmpty()) {
        RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    } else {
        RoundedCornerShape(20.dp)
    }

    Card(
        modifier = Modifier
            .height(134.dp)
            .fillMaxWidth(),
        shape = shape,
        elevation = 0.dp,
        backgroundColor = LightMode.C20.copy(alpha = 0.08f),
        onClick = {
            homeMainViewModel.sendUiAction(UiAction.OpenBackupSettingActivity)
        },

        ) {
        Box(
            modifier = Modifier
                .padding(start = 20.dp, top = 12.dp),
            contentAlignment = Alignment.TopStart,

            ) {
            // Box draws its children in order, so this background image sits behind the text
            // column and the artwork.
            BeeCardBackgroundImage(
                modifier = Modifier,
                backgroundCornerType = BeeCardBackGroundCornerType.Rectangle,
            )

            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {

                Text(
                    text = stringResource(id = R.string.photo_backup),
                    color = LightMode.C1,
                    style = BeeFont.AF1,
                )

                Row(
                    modifier = Modifier.padding(top = 4.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Image(
                        modifier = Modifier
                            .padding(end = 4.dp, top = 4.dp),
                        painter = painterResource(id = R.drawable.ic_status_good),
                        contentDescription = stringResource(id = R.string.str_null)
                    )
                    Text(
                        modifier = Modifier.weight(1f),
                        text = stringResource(id = homeMainViewModel.backupCardStatus.value.display),
                        color = LightMode.C1,
                        style = BeeFont.LF6
                    )


                }

            }

            // The end padding sits inside the 138dp width, so the artwork draws in 138 - 28 =
            // 110dp, anchored to the bottom-right of the padded Box.
            Image(
                modifier = Modifier
                    .height(82.dp)
                    .width(138.dp)
                    .align(Alignment.BottomEnd)
                    .padding(end = 28.dp),
                painter = painterResource(id = R.drawable.bt_photo_backup),
                contentDescription = stringResource(id = R.string.str_null),
            )

        }

    }


}

/**
 * Card shown while a backup runs. It shows the remaining item count, progress and a pause action.
 * Tapping the card opens backup settings.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BackupProcessCard(
    homeMainViewModel: HomeMainViewModel
) {



    val backupCardStatus = homeMainViewModel.backupCardStatus.value
    // collectAsState subscribes to the flow, so this card recomposes on every progress emission.
    val progress = homeMainViewModel.backupProgressStateFlow.collectAsState().value

    val uncompletedUnitCount = progress.uncompletedUnitCount
    val fractionCompleted = progress.fractionCompleted

    Card(
        modifier = Modifier
            .heightIn(min = 134.dp)
            .wrapContentHeight()
            .fillMaxWidth(),
        shape = RoundedCornerShape(25.dp),
        elevation = 0.dp,
        onClick = {
            homeMainViewModel.sendUiAction(UiAction.OpenBackupSettingActivity)
        },


        ) {
        Box(
            modifier = Modifier
                .padding(start = 20.dp, end = 20.dp, top = 20.dp)
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            LightMode.C10.copy(alpha = 0.08f),
                            LightMode.C10.copy(alpha = 0.08f)
                        ),
                        start = Offset(1f, 1f),
                        end = Offset(0f, 0f)
                    ),

                    shape = RoundedCornerShape(10.dp)
                )
                .padding(16.dp)
                .fillMaxWidth(),


            contentAlignment = Alignment.TopStart,

            ) {

            Column(
                verticalArrangement = Arrangement.spacedBy(21.5f.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    Text(
                        modifier = Modifier.weight(1f),
                        text = "$uncompletedUnitCount",
                        style = BeeFont.LF1
                    )

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(
                            progress = fractionCompleted.toFloat(),
                            modifier = Modifier.size(width = 18.dp, height = 18.dp),
                            color = LightMode.C10,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(6.15f.dp))
                        TextButton(
                            modifier = Modifier.defaultMinSize(
                                minHeight = 1.dp,
                                minWidth = 1.dp
                            ),
                            contentPadding = PaddingValues(1.dp),
                            content = {
                                Text(
                                    text = stringResource(id = R.string.pause_sync),
                                    style = BeeFont.LF6
                                )
                            },
                            onClick = {
                                homeMainViewModel.sendUiAction(
                                    UiAction.BackupTaskPause
                                )
                            }
                        )

                    }

                }

                LinearProgressIndicator(
                    modifier = Modifier
                        .height(6.dp)
                        .clip(RoundedCornerShape(3.dp))
                        .fillMaxWidth(),
                    progress = fractionCompleted.toFloat(),
                    backgroundColor = LightMode.C10.copy(alpha = 0.3f),
                    color = LightMode.C10,
                )

            }
        }

    }


}
