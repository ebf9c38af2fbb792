/*
 * Builds the home tab in Jetpack Compose, driven by one HomeMainViewModel. HomeMainScreen stacks a
 * top bar, a storage card, a backup card and a round quick-drop button in a scrolling column, and
 * decides which of two dialogs to show. Most composables read view-model State or collect its
 * StateFlows, so a change in the view model recomposes only the parts that read it. User input
 * goes back to the view model as sendUiAction calls, dismiss methods or drag-position reports.
 * BackupCard picks a card from backupCardStatus and, while waiting, adds a Glide thumbnail row
 * below it; a year/month folder guide sheet opens from a LaunchedEffect when the view model raises
 * its flag. The account, trial and alert banners instead take caller-owned MutableState parameters
 * or have no inputs at all.
 */
package com.zalvono.pssd.ui.homemain

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntOffsetAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.AlertDialog
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.IconButton
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.MaterialTheme
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.ProgressIndicatorDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Alignment.Companion.CenterVertically
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.constraintlayout.compose.ConstraintLayout
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.skydoves.landscapist.glide.GlideImage
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.glide.bee_photo.BeePhotoImageModel
import com.zalvono.pssd.datasource.remote.device_health.DeviceHealthData
import com.zalvono.pssd.extension.drawColoredShadow
import com.zalvono.pssd.model.BeePhoto
import com.zalvono.pssd.model.ImageSize
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.BeeFont.Companion.AF1
import com.zalvono.pssd.ui.BeeFont.Companion.BF1
import com.zalvono.pssd.ui.BeeFont.Companion.BF2
import com.zalvono.pssd.ui.BeeFont.Companion.LF6
import com.zalvono.pssd.ui.BeeFont.Companion.LF9
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.LightMode.Companion.C1
import com.zalvono.pssd.ui.LightMode.Companion.C11
import com.zalvono.pssd.ui.LightMode.Companion.C2
import com.zalvono.pssd.ui.LightMode.Companion.C20
import com.zalvono.pssd.ui.LightMode.Companion.C3
import com.zalvono.pssd.ui.LightMode.Companion.C7
import com.zalvono.pssd.ui.LightMode.Companion.C9
import com.zalvono.pssd.ui.common.BeeCard
import com.zalvono.pssd.ui.common.BeeCardBackGroundCornerType
import com.zalvono.pssd.ui.common.BeeCardBackgroundImage
import com.zalvono.pssd.ui.common.CustomProgressBar
import com.zalvono.pssd.ui.common.ImageDialog
import com.zalvono.pssd.ui.common.RoundedCircularProgress
import com.zalvono.pssd.ui.common.TriangleShape
import com.zalvono.pssd.ui.guide.YearMonthFolderGuideSheet
import com.zalvono.pssd.ui.home.QuickDropPopupPositionProvider
import com.zalvono.pssd.ui.homemain.HomeMainViewModel.UiAction
import com.zalvono.pssd.ui.theme.NoRippleInteractionSource
import com.zalvono.pssd.util.DateUtil
import com.zalvono.pssd.util.StringUtil
import java.util.Date
import kotlinx.coroutines.launch

const val Last_Thumbnail_Index = 4
private const val Max_Thumbnail_Count = 5
private const val Show_Thumbnail_Shadow_Min_Index = 5
private const val Thumbnail_Ratio = 1.1666666f
/**
 * Gap between neighbouring thumbnails. BackupPicturesRow uses it both as the row's arrangement
 * spacing and, four times over, as space to subtract from the screen width before dividing the
 * rest among five cells.
 */
private val Thumbnails_Row_Arrangement_Space = 4.dp

@Composable
fun HomeMainScreen(
    homeMainViewModel: HomeMainViewModel,
    beeDropRaised: Boolean = false,
    beeDropOffsetY: Int = 0,
    onFocusBackupNoticeDialogGoToClick: () -> Unit,
    onBackupPicturesRowClick: () -> Unit = { },
) {
    // Scope tied to this composition. The sheet state's show() and hide() are suspend functions,
    // so the effect and the sheet callbacks below launch them here instead of calling them
    // directly from composition or click lambdas.
    val composableScope = rememberCoroutineScope()
    val isFocusBackupNoticeDialogShown by
        homeMainViewModel.isFocusBackupNoticeDialogShownStateFlow.collectAsState()
    // Read through a State delegate rather than a collected flow. Any change to the view model's
    // value still recomposes this screen and re-runs the dialog choice further down.
    val isBatteryOptimizeShown by homeMainViewModel.showBatteryOptimizeStatus
    val isYearMonthFolderGuideSheetShown by
        homeMainViewModel.showYearMonthFolderGuideSheetStateFlow.collectAsState()
    // skipHalfExpanded makes the sheet move straight between hidden and fully expanded, with no
    // half-open stop in between.
    val yearMonthFolderGuideSheetState = rememberModalBottomSheetState(
        initialValue = ModalBottomSheetValue.Hidden,
        skipHalfExpanded = true,
    )
    // Animates the quick-drop button's offset in pixels. When beeDropRaised is true the target is
    // beeDropOffsetY pixels upward (negative y); otherwise it is zero. For example, beeDropOffsetY
    // = 120 slides the button to y = -120 and back to 0 when lowered, using the default animation
    // spec on each change of either parameter.
    val beeDropButtonOffset by animateIntOffsetAsState(
        targetValue = if (beeDropRaised) IntOffset(
            x = 0,
            y = -beeDropOffsetY
        ) else IntOffset.Zero,
        label = "beeDropButtonOffset"
    )
    // Padding comes before background in the chain, so the white fill is drawn inside the 16 dp
    // side insets rather than under them. The scroll state is remembered, so the scroll position
    // survives recomposition.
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
        // The battery-optimization dialog takes precedence. While it is shown, the focus-backup
        // notice is not composed even if its own flag is set, so at most one of the two dialogs
        // appears at a time. The notice shows up as soon as the battery flag goes false, if its
        // flag is still set.
        if (isBatteryOptimizeShown) {
            TurnOffBatteryOptimizeDialog(homeMainViewModel)
        } else {
            if (isFocusBackupNoticeDialogShown) {
                // Both buttons first call setFocusBackupNoticeDialogShown. Only the go-to button
                // then hands control to the caller through onFocusBackupNoticeDialogGoToClick,
                // after the view model has been updated.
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
        // The effect restarts each time the flag changes but acts only on true. Because show()
        // suspends until the sheet has finished opening, setYearMonthFolderGuideSheetShown is
        // called only after the sheet is fully on screen, not when the request arrives.
        if (isYearMonthFolderGuideSheetShown) {
            composableScope.launch {
                yearMonthFolderGuideSheetState.show()
                homeMainViewModel.setYearMonthFolderGuideSheetShown()
            }
        }
    }
    // The first callback hides the sheet and, only after hide() has returned, enables year/month
    // auto-organize in the view model. The second callback only hides the sheet and changes
    // nothing else. Both go through composableScope because hide() suspends.
    YearMonthFolderGuideSheet(
        yearMonthFolderGuideSheetState,
        {
            composableScope.launch {
                yearMonthFolderGuideSheetState.hide()
                homeMainViewModel.enableAutoOrganizeYearMonthFolder()
            }
        },
        {
            composableScope.launch {
                yearMonthFolderGuideSheetState.hide()
            }
        },
    )
}

@Composable
fun HomeMainScreenTopBar(
    homeMainViewModel: HomeMainViewModel
) {
    // The Lottie composition loads asynchronously from the bundled asset. Until it is ready the
    // delegate yields null, and LottieAnimation draws nothing for a null composition, so the
    // uploading icon can appear slightly later than the button around it.
    val iconUploading by rememberLottieComposition(
        LottieCompositionSpec.Asset(
            "bt_uploading.json"
        )
    )
    // Layered box: the bee logo is centred across the full width, while the icon row is pinned to
    // the end edge. They share the same band without pushing each other sideways.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(id = R.drawable.ic_bee),
            contentDescription = stringResource(id = R.string.str_null),
            modifier = Modifier.align(Alignment.Center),
        )
        Row(
            modifier = Modifier.align(Alignment.CenterEnd),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // menuItemStatus picks the trailing icon. Uploading shows the animation looping
            // forever, History shows a static black icon, and both open the upload queue through
            // the same UiAction. Empty leaves the row blank and, as checked below, also skips the
            // hint popup.
            when (val curState = homeMainViewModel.menuItemStatus.value) {
                is UploadMenuItemStatus.Uploading -> {
                    IconButton(
                        onClick = {
                            homeMainViewModel.sendUiAction(
                                HomeMainViewModel.UiAction.OpenUploadQueueActivity
                            )
                        },
                        modifier = Modifier
                            .size(32.dp)
                            .align(Alignment.CenterVertically)
                    ) {
                        LottieAnimation(
                            composition = iconUploading,
                            iterations = LottieConstants.IterateForever
                        )
                    }
                }

                is UploadMenuItemStatus.History -> {
                    IconButton(
                        onClick = {
                            homeMainViewModel.sendUiAction(
                                HomeMainViewModel.UiAction.OpenUploadQueueActivity
                            )
                        },
                        modifier = Modifier
                            .size(32.dp)
                            .align(Alignment.CenterVertically)
                    ) {
                        Icon(
                            painter = painterResource(id = R.drawable.ic_upload_history),
                            contentDescription = stringResource(id = R.string.str_null),
                            modifier = Modifier.align(androidx.compose.ui.Alignment.CenterVertically),
                            tint = Color.Black,
                        )
                    }
                }

                UploadMenuItemStatus.Empty -> {
                    //Not show any icon when status is empty.
                }
            }
        }

        // The hint popup is attached only while an upload icon is on screen.
        // UploadProgressPopupTip still checks on its own whether the hint has already been seen.
        if (homeMainViewModel.menuItemStatus.value != UploadMenuItemStatus.Empty) {
            UploadProgressPopupTip(homeMainViewModel)
        }
    }
}

@Composable
fun UploadProgressPopupTip(homeMainViewModel: HomeMainViewModel) {
    // remember has no key, so hasShownUploadPopupHint() is read only once, when this composable
    // enters composition. Later changes in the view model do not reset the flag; only onDismiss
    // changes it.
    var enabledHint by remember { mutableStateOf(!homeMainViewModel.hasShownUploadPopupHint()) }
    if (!enabledHint) {
        return
    }

    // Dismissal does two things. The local flag makes the early return above fire on the next
    // recomposition, which removes the popup. setBackupUploadHintShown records the dismissal in
    // the view model, so a later fresh composition can start with enabledHint false.
    val onDismiss: () -> Unit = {
        enabledHint = false
        homeMainViewModel.setBackupUploadHintShown()
    }

    // A new provider object is created on every recomposition. As a PopupPositionProvider it
    // computes the popup window's position from the anchor's bounds.
    val popupPositionProvider = QuickDropPopupPositionProvider()

    // Starts hidden so the tip animates in on first composition
    val state = remember { MutableTransitionState(false) }
    // The remembered state starts false, and the target is set to true on every composition. On
    // the first frame current is false and target is true, so AnimatedVisibility runs the enter
    // transition once; later frames find both already true and show the card still.
    state.targetState = true

    // Keep the popup while the tip is shown or still animating
    if (state.currentState || state.targetState || !state.isIdle) {
        // focusable = false keeps the popup from taking input focus from the screen beneath.
        // Dismiss requests from the popup, such as a click outside it, go through the same
        // onDismiss as the got-it button.
        Popup(
            onDismissRequest = { onDismiss() },
            popupPositionProvider = popupPositionProvider,
            properties = PopupProperties(
                focusable = false,
                dismissOnBackPress = true,
                dismissOnClickOutside = true
            )
        ) {
            // Enter and exit each last 500 ms and move the content by its own full height. The
            // card slides down into place from just above while fading in, and fades while sliding
            // back up.
            AnimatedVisibility(
                visibleState = state,
                enter = fadeIn(animationSpec = tween(500)) + slideInVertically(
                    initialOffsetY = { fullHeight -> -fullHeight },
                    animationSpec = tween(500)
                ),
                exit = fadeOut(animationSpec = tween(500)) + slideOutVertically(
                    targetOffsetY = { fullHeight -> -fullHeight },
                    animationSpec = tween(500)
                ),
            )
            {
                Surface(color = Color.Transparent) {
                    Column {
                        Row {
                            // A fixed 322 dp spacer comes before the card in the row, so the card
                            // starts that far from the popup content's start edge.
                            Spacer(modifier = Modifier.width(322.dp))
                            // The padding belongs to the card's modifier, after the width, so the
                            // dark rounded surface is drawn inside it. The visible card is 250 − 2
                            // × 12 = 226 dp wide, with a 12 dp transparent margin around it.
                            Card(
                                backgroundColor = Color(0xFF1C1D1E),
                                shape = RoundedCornerShape(10.dp),
                                elevation = 10.dp,
                                modifier = Modifier
                                    .width(250.dp)
                                    .padding(horizontal = 12.dp, vertical = 12.dp)
                            ) {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier
                                        .padding(horizontal = 12.dp, vertical = 8.dp)
                                ) {
                                    Spacer(modifier = Modifier.width(width = 8.dp))
                                    Icon(
                                        painter = painterResource(id = R.drawable.ic_pooh_chuchu),
                                        contentDescription = stringResource(id = R.string.str_null),
                                        modifier = Modifier
                                            .padding(top = 12.dp, bottom = 4.dp)
                                            .align(Alignment.CenterVertically),
                                        tint = Color.White,
                                    )
                                    Spacer(modifier = Modifier.width(width = 12.dp))
                                    Column {
                                        Row(
                                            modifier = Modifier.fillMaxWidth(),
                                            horizontalArrangement = Arrangement.Start
                                        ) {
                                            Text(
                                                text = stringResource(id = R.string.str_quick_drop),
                                                color = Color.White,
                                                fontWeight = FontWeight.W600,
                                                fontSize = 14.sp,
                                                lineHeight = 20.sp,
                                                modifier = Modifier
                                                    .padding(start = 4.dp)
                                            )
                                        }
                                        // The fixed 170 dp width makes the tip wrap onto several
                                        // lines, and wrapContentHeight lets the text grow to
                                        // whatever height the wrapped lines need.
                                        Text(
                                            text = stringResource(id = R.string.str_show_uploading_artworks_tip),
                                            style = MaterialTheme.typography.subtitle1,
                                            color = Color.White,
                                            modifier = Modifier
                                                .width(width = 170.dp)
                                                .wrapContentHeight()
                                                .padding(start = 4.dp, bottom = 8.dp)
                                        )
                                        // Pressing this button takes the same onDismiss path as a
                                        // popup dismiss request, so both the local flag and the
                                        // view-model record are updated.
                                        PsButtonT6(
                                            modifier = Modifier
                                                .height(height = 20.dp)
                                                .fillMaxWidth()
                                                .padding(start = 4.dp, bottom = 8.dp),
                                            type = PsButtonTypes.Danger,
                                            text = stringResource(id = R.string.str_got_it),
                                            singleLine = true,
                                            onClick = {
                                                onDismiss()
                                            }
                                        )
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Overload with the same name, in which the caller owns the transition state and so controls
 * showing and hiding. Entry is a 200 ms fade plus vertical expand. Since no exit is passed,
 * AnimatedVisibility's default exit applies.
 */
@Composable
fun UploadProgressPopupTip(state: MutableTransitionState<Boolean>, onClick: () -> Unit) {
    AnimatedVisibility(
        visibleState = state,
        enter = fadeIn(animationSpec = tween(200)) + expandVertically(animationSpec = tween(200))
    ) {
        UploadProgressPopupContent(onClick)
    }
}

/**
 * The AnimatedVisibilityScope receiver means this content can only be called inside an
 * AnimatedVisibility block, as the overload above does. The column is capped at 282 dp wide, with
 * an 8 dp end margin.
 */
@Composable
private fun AnimatedVisibilityScope.UploadProgressPopupContent(onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .padding(end = 8.dp)
            .widthIn(min = 0.dp, max = 282.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // A 10 by 5 dp spacer clipped to TriangleShape and filled with the bubble colour forms a
        // pointer above the bubble. It is aligned to the end, then shifted 51 dp toward the start,
        // so it sits that far in from the end edge instead of at the corner.
        Spacer(
            modifier = Modifier
                .align(Alignment.End)
                .offset(x = -51.dp)
                .size(width = 10.dp, height = 5.dp)
                .clip(TriangleShape())
                .background(LightMode.CC2)
        )
        // The shadow modifier comes before clip in the chain. The clip to 8 dp corners therefore
        // trims the background but not the blurred shadow drawn around it.
        Column(
            modifier = Modifier
                .drawColoredShadow(
                    alpha = 0.2f,
                    blurRadius = 8.dp,
                    offsetX = 1.dp,
                    offsetY = 4.dp,
                    spread = 3.dp
                )
                .clip(RoundedCornerShape(8.dp))
                .background(LightMode.CC2),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            UploadProgressPopupTexts(onClick)
        }
    }
}

@Composable
private fun ColumnScope.UploadProgressPopupTexts(onClick: () -> Unit) {
    Text(
        text = stringResource(id = R.string.hint_upload_queue),
        modifier = Modifier.padding(
            start = 16.dp,
            top = 16.dp,
            end = 16.dp,
            bottom = 24.dp
        ),
        color = LightMode.C1,
        style = BeeFont.LF8
    )
    // align(End) relies on the ColumnScope receiver. clickable comes after padding, so only the
    // text itself reacts to taps, not its 16 dp margins. A tap just calls the caller's onClick;
    // nothing is hidden here.
    Text(
        text = stringResource(id = R.string.got_it),
        modifier = Modifier
            .align(Alignment.End)
            .padding(
                start = 0.dp,
                top = 0.dp,
                end = 16.dp,
                bottom = 16.dp
            )
            .clickable(onClick = onClick),
        color = LightMode.C20,
        style = BeeFont.LF7
    )
}

@Composable
fun TurnOffBatteryOptimizeDialog(homeMainViewModel: HomeMainViewModel) {
    // Every way out of the dialog reports through dismissBatteryOptimizeDialog. The confirm button
    // passes true, while the cancel button and a dismiss request from outside the buttons pass
    // false.
    AlertDialog(
        onDismissRequest = {
            homeMainViewModel.dismissBatteryOptimizeDialog(false)
        },
        confirmButton = {
            Button(
                onClick = {
                    homeMainViewModel.dismissBatteryOptimizeDialog(true)
                },
                colors = ButtonDefaults.buttonColors(backgroundColor = Color.Transparent),
                elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                interactionSource = NoRippleInteractionSource()
            ) {
                // Both buttons use a transparent background, zero elevation and a no-ripple
                // interaction source, so they render as plain text labels with no press feedback.
                Text(text = stringResource(id = R.string.got_it))
            }
        },
        dismissButton = {
            Button(
                onClick = {
                    homeMainViewModel.dismissBatteryOptimizeDialog(false)
                },
                colors = ButtonDefaults.buttonColors(backgroundColor = Color.Transparent),
                elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                interactionSource = NoRippleInteractionSource()
            ) {
                Text(text = stringResource(id = R.string.cancel))
            }
        },
        title = {
            Text(text = stringResource(id = R.string.prompt_uploading_in_background_title))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Three instruction steps from separate string resources, always in this order and
                // 12 dp apart.
                Text(text = stringResource(id = R.string.prompt_uploading_in_background_step_1))
                Text(text = stringResource(id = R.string.prompt_uploading_in_background_step_2))
                Text(text = stringResource(id = R.string.prompt_uploading_in_background_step_3))
            }
        }
    )
}

// Storage capability card of the home screen: the remaining, used and total space, the usage bar,
// and the health status with its warning link.
@Composable
fun StorageCapabilityCard(homeMainViewModel: HomeMainViewModel) {

    // The current configuration supplies the screen width that sizes the usage bar below.
    val configuration = LocalConfiguration.current

    // Collected as State, so each new device-info emission recomposes the card, including the
    // capacity texts, the bar and the health section chosen from healthStatus.
    val state = homeMainViewModel.deviceInfo.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxWidth()
    ){
        Column {
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                Text(
                    text = stringResource(R.string.pssd_remaining),
                    color = C1,
                    style = AF1,
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = state.value.capability,
                    color = C1,
                    style = AF1,
                )
            }
            Column (
                modifier = Modifier.padding(top = 12.dp, bottom = 12.dp),
            ) {
                // The bar is the screen width minus 12 dp wide; on a 360 dp screen that is 348 dp.
                // Progress goes in as a whole percentage: capabilityProgress times 100, truncated
                // by toInt, so 0.456 becomes 45 and 0.999 becomes 99. Both gradient stops are C20,
                // so the filled part is one flat colour over a half-transparent C11 track.
                CustomProgressBar(
                    modifier = Modifier
                        .clip(RoundedCornerShape(100))
                        .height(6.dp),
                    width = configuration.screenWidthDp.dp - 12.dp,
                    color = C11.copy(alpha = 0.5f),
                    foregroundColor = Brush.horizontalGradient(
                        colors = listOf(
                            C20,
                            C20,
                        )
                    ),
                    progress = (state.value.capabilityProgress * 100).toInt()
                )
            }
            Row (
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            )
            {
                // Used and total capacity strings are inserted into formatted resources, one at
                // each end of the row, with a weighted spacer pushing them apart.
                Text(
                    text = stringResource(R.string.storage_used_space, state.value.usedCapability),
                    color = C1,
                    style = LF9,
                    textAlign = TextAlign.Center,
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.storage_total_space, state.value.totalCapability),
                    color = C1,
                    style = LF9,
                    textAlign = TextAlign.Center,
                )
            }
            // One branch per health status, and every branch repeats the label, a 0.5 by 12 dp
            // divider and a status text. UNKNOWN shows a loading text with no icon. NORMAL and
            // GOOD share the good icon but have different captions. Only WARNING uses the warning
            // icon and adds an explanation with a tappable link beneath.
            when (state.value.healthStatus) {
                DeviceHealthData.HealthStatus.UNKNOWN -> {
                    Row (
                        modifier = Modifier.padding(top = 24.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    )
                    {
                        Text(
                            text = stringResource(R.string.pssd_health),
                            color = C1,
                            style = LF6,
                        )
                        Spacer(Modifier.size(8.dp))
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .height(12.dp)
                                .background(C7)
                                .align(Alignment.CenterVertically)
                        )
                        Spacer(Modifier.size(8.dp))
                        Text(
                            text = stringResource(R.string.loading),
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .align(Alignment.CenterVertically),
                            color = C1,
                            style = LF6,
                        )
                    }
                }

                DeviceHealthData.HealthStatus.NORMAL -> {
                    Row (
                        modifier = Modifier.padding(top = 24.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    )
                    {
                        Text(
                            text = stringResource(R.string.pssd_health),
                            color = C1,
                            style = LF6,
                        )
                        Spacer(Modifier.size(8.dp))
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .height(12.dp)
                                .background(C7)
                                .align(Alignment.CenterVertically)
                        )
                        Spacer(Modifier.size(8.dp))
                        Image(
                            painterResource(R.drawable.ic_status_good),
                            stringResource(R.string.str_null),
                            modifier = Modifier.align(Alignment.CenterVertically)
                        )
                        Text(
                            text = stringResource(R.string.pssd_health_normal),
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .align(Alignment.CenterVertically),
                            color = C1,
                            style = LF6,
                        )
                    }
                }

                DeviceHealthData.HealthStatus.WARNING -> {
                    Row (
                        modifier = Modifier.padding(top = 24.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    )
                    {
                        Text(
                            text = stringResource(R.string.pssd_health),
                            color = C1,
                            style = LF6,
                        )
                        Spacer(Modifier.size(8.dp))
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .height(12.dp)
                                .background(C7)
                                .align(Alignment.CenterVertically)
                        )
                        Spacer(Modifier.size(8.dp))
                        Image(
                            painterResource(R.drawable.ic_status_warning),
                            stringResource(R.string.str_null),
                            modifier = Modifier.align(Alignment.CenterVertically)
                        )
                        Text(
                            text = stringResource(R.string.pssd_health_warning),
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .align(Alignment.CenterVertically),
                            color = C1,
                            style = LF6,
                        )
                    }
                    // The description and a trailing space come first. The learn-more text is then
                    // wrapped in a string annotation tagged "Learn more" and underlined. pop()
                    // closes the annotation, so anything appended afterwards would not carry it.
                    val annotatedString = buildAnnotatedString {
                        append(stringResource(R.string.pssd_health_warning_description) + " ")
                        pushStringAnnotation(
                            tag = "Learn more",
                            annotation = "https://link.example/healthwarning"
                        )
                        withStyle(
                            style = SpanStyle(
                                color = C1,
                                textDecoration = TextDecoration.Underline,
                                )
                        ) {
                            append(stringResource(R.string.learn_more))
                        }
                        pop()
                    }
                    // The tap offset is a character index, and the annotation lookup covers only
                    // that index. Only taps on the underlined learn-more characters call
                    // clickHealthWarring; taps on the description find no annotation and do
                    // nothing. The annotation's stored value is not passed on to the view model.
                    ClickableText (
                        text = annotatedString,
                        modifier = Modifier.padding(top = 8.dp),
                        style = LF9,
                        onClick = { offset ->
                            annotatedString.getStringAnnotations(
                                tag = "Learn more",
                                start = offset,
                                end = offset
                            ).firstOrNull()?.let { annotation ->
                                homeMainViewModel.clickHealthWarring()
                            }
                        }
                    )
                }

                DeviceHealthData.HealthStatus.GOOD -> {
                    Row (
                        modifier = Modifier.padding(top = 24.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    )
                    {
                        Text(
                            text = stringResource(R.string.pssd_health),
                            color = C1,
                            style = LF6,
                        )
                        Spacer(Modifier.size(8.dp))
                        Box(
                            modifier = Modifier
                                .width(0.5.dp)
                                .height(12.dp)
                                .background(C7)
                                .align(Alignment.CenterVertically)
                        )
                        Spacer(Modifier.size(8.dp))
                        Image(
                            painterResource(R.drawable.ic_status_good),
                            stringResource(R.string.str_null),
                            modifier = Modifier.align(Alignment.CenterVertically)
                        )
                        Text(
                            text = stringResource(R.string.pssd_health_good),
                            modifier = Modifier
                                .padding(start = 4.dp)
                                .align(Alignment.CenterVertically),
                            color = C1,
                            style = LF6,
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun AccountCard(
    logOutDialogVisibility: MutableState<Boolean>,
) {
    val configuration = LocalConfiguration.current

    // An 85 dp banner with a linear gradient from C5 to C3. With no start or end given, the brush
    // runs from the top-left corner toward the bottom-right.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(85.dp)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        LightMode.C5,
                        LightMode.C3,
                    )
                )
            ),
    ) {
        Row(
            modifier = Modifier
                .matchParentSize(),
            verticalAlignment = CenterVertically,
        ) {
            Image(
                painterResource(R.drawable.ic_user),
                stringResource(R.string.str_loading),
                modifier = Modifier
                    .padding(start = 24.dp)
            )
            Spacer(modifier = Modifier.size(12.dp))
            Text(
                text = "Jordan",
                color = LightMode.C9,
                style = BF2
            )
            Spacer(modifier = Modifier.weight(1f))
            // The log-out button does not log anything out itself. It only sets the caller's
            // logOutDialogVisibility to true, leaving the dialog and the action to whoever owns
            // that state. The 100 dp corner radius gives a pill shape with a 1 dp C3 border.
            Button(
                onClick = {
                    logOutDialogVisibility.value = true
                },
                modifier = Modifier.padding(end = 15.dp),
                colors = ButtonColors(
                    contentColor = C2,
                    containerColor = C1,
                    disabledContentColor = C9,
                    disabledContainerColor = Color.Transparent,
                ),
                shape = RoundedCornerShape(100.dp),
                border = BorderStroke(1.dp, C3)
            )
            {
                Text(stringResource(R.string.log_out))
            }
        }
    }
}

@Composable
fun ReversionCounterAlert(){
    // Banner layout: a full-width column on C22 at 40% opacity, with a row holding a 24 dp warning
    // icon and the message, then an outlined button aligned to the end.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LightMode.C22.copy(alpha = 0.4f))
            .padding(start = 6.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    )
    {
        Row (
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ){
            Image(
                painterResource(id = R.drawable.ic_status_warning),
                "",
                modifier = Modifier
                    .width(24.dp)
                    .height(24.dp)
                    .background(C1)
            )
            // A spacer sized only by padding: 2 dp on every side gives a gap 4 dp wide between the
            // icon and the text.
            Spacer(modifier = Modifier.padding(2.dp))
            Text(
                text = stringResource(R.string.reversion_counter_error),
                modifier = Modifier.padding(end = 24.dp),
                color = LightMode.C1,
                style = BeeFont.LF9,
            )
        }
        // Padding of 4 dp on every side makes this spacer 8 dp tall, which separates the message
        // row from the button row.
        Spacer(modifier = Modifier.padding(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ){
            // The container is C1 at alpha 0, so the button is fully transparent and only its 1 dp
            // C1 border and text show.
            Button(
                onClick = {},
                colors = ButtonColors(
                    contentColor = LightMode.C1,
                    containerColor = LightMode.C1.copy(alpha = 0f),
                    disabledContentColor = LightMode.C1,
                    disabledContainerColor = Color.Transparent,
                ),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, color = LightMode.C1),
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                Text(
                    text = stringResource(R.string.pssd_doc_contactus),
                    color = LightMode.C1,
                    style = BeeFont.LF9,
                )
            }
        }
    }
}

@Composable
fun MaintenanceAlert(){
    // Same structure, colours and button as ReversionCounterAlert; only the message resource
    // differs.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(LightMode.C22.copy(alpha = 0.4f))
            .padding(start = 6.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    )
    {
        Row (
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ){
            Image(
                painterResource(id = R.drawable.ic_status_warning),
                "",
                modifier = Modifier
                    .width(24.dp)
                    .height(24.dp)
                    .background(C1)
            )
            Spacer(modifier = Modifier.padding(2.dp))
            Text(
                text = stringResource(R.string.maintenance),
                modifier = Modifier.padding(end = 24.dp),
                color = LightMode.C1,
                style = BeeFont.LF9,
            )
        }
        Spacer(modifier = Modifier.padding(4.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
        ){
            Button(
                onClick = {},
                colors = ButtonColors(
                    contentColor = LightMode.C1,
                    containerColor = LightMode.C1.copy(alpha = 0f),
                    disabledContentColor = LightMode.C1,
                    disabledContainerColor = Color.Transparent,
                ),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(1.dp, color = LightMode.C1),
                contentPadding = PaddingValues(horizontal = 16.dp),
            ) {
                Text(
                    text = stringResource(R.string.pssd_doc_contactus),
                    color = LightMode.C1,
                    style = BeeFont.LF9,
                )
            }
        }
    }
}

@Composable
fun TrialVersionCard(
    trialVersionAlertVisible: MutableState<Boolean>,
    trialVersionAlertText: MutableState<String>,
) {
    // A 56 dp strip tinted with C11 at 10% opacity. The inner box and row fill it, so the icon,
    // texts and button are centred vertically in it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(LightMode.C11.copy(alpha = 0.1f))
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
        ) {
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(
                    painterResource(R.drawable.ic_status_warning_color),
                    stringResource(R.string.str_loading),
                    modifier = Modifier.padding(start = 8.dp)
                )
                Spacer(modifier = Modifier.size(8.dp))
                Column {
                    Text(
                        stringResource(R.string.str_version),
                        color = C11,
                        style = LF6
                    )
                    Text(
                        stringResource(R.string.expired),
                        color = C11,
                        style = LF6
                    )
                }
                Spacer(modifier = Modifier.weight(1f))
                // A click writes both caller-owned states: visibility becomes true and the text
                // state is overwritten. Showing the alert is left to whoever observes those
                // states.
                Button(
                    onClick = {
                        trialVersionAlertVisible.value = true
                        trialVersionAlertText.value = ""
                    },
                    modifier = Modifier.padding(end = 16.dp),
                    colors = ButtonColors(
                        contentColor = C1,
                        containerColor = Color.Transparent,
                        disabledContentColor = C1,
                        disabledContainerColor = Color.Transparent,
                    ),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, C11),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                ) {
                    Text(
                        text = stringResource(R.string.more),
                        color = C11,
                        style = BF1
                    )
                }
            }
        }
    }
}

@Preview(showBackground = true, backgroundColor = 0x00000000)
@Composable
fun TrialVersionCardPreview() {
}

@Composable
fun BackupCard(homeMainViewModel: HomeMainViewModel, onBackupPicturesRowClick: () -> Unit) {
    // Thumbnails are collected before the status check, so the subscription stays active in every
    // branch even though only the waiting branch reads it.
    val currentThumbnailsState by homeMainViewModel.thumbnailsState.collectAsState()

    // Dispatch on the view model's card status. Init, process and waiting each have their own
    // card. Organizing, manual-pause and failure all reuse the pending card, which shows the
    // status's own display string.
    when (homeMainViewModel.backupCardStatus.value) {
        is BackupCardStatus.BackupInit -> {
            BackupInitCard(homeMainViewModel)
        }
        is BackupCardStatus.BackupProcess -> {
            BackupProcessCard(homeMainViewModel)
        }
        is BackupCardStatus.BackupWaiting -> {
            BackupWaitingCard(homeMainViewModel, currentThumbnailsState)
            if (currentThumbnailsState.isNotEmpty()) {
                // The thumbnail row is added below the waiting card only when at least one
                // thumbnail exists. lastCompleteTime is converted with toLong and passed on as the
                // last backup time.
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
            BackupPendingCard(homeMainViewModel)
        }
    }
}

@Composable
fun BackupPendingCard(homeMainViewModel: HomeMainViewModel) {
    // The arguments are a title, a click handler that opens the backup settings screen, and
    // content. The text shown inside comes from the current status.
    BeeCard(
        stringResource(id = R.string.photo_backup),
        {
            homeMainViewModel.sendUiAction(HomeMainViewModel.UiAction.OpenBackupSettingActivity)
        }
    ) {
        // The subtitle is the string resource named by the status's display id, so each status
        // routed here supplies its own message.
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
    // Three elements are chained horizontally. The first text starts at the parent's start edge,
    // the icon starts where that text ends and is pinned to the top, and the subtitle starts where
    // the icon ends. Both texts are centred vertically on the icon.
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
        // padding(end) comes after constrainAs, so it widens the icon's measured box. The
        // subtitle, linked to the icon's end, therefore starts 4 dp past the image.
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

// Body of the backup process card: a row with a title, a status line,
// the item count and a circular progress ring with its percentage.
@Composable
private fun backupProcessCardContent(
    curProgress: Float,
    totalCount: Int,
    viewModel: HomeMainViewModel
) {
    // The text column is weighted to take all the width left over after the fixed 90 dp ring at
    // the end of the row.
    Row(
        modifier = Modifier
            .background(color = LightMode.C20)
            .padding(start = 20.dp, top = 12.dp, end = 20.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .wrapContentHeight(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = stringResource(id = R.string.photo_backup),
                modifier = Modifier
                    .wrapContentHeight(),
                color = LightMode.C4,
                style = BeeFont.AF1
            )
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .wrapContentHeight()
                    .heightIn(min = 56.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                Image(
                    painter = painterResource(id = R.drawable.ic_status_good),
                    contentDescription = stringResource(id = R.string.str_null),
                    Modifier
                        .padding(top = 4.dp, end = 4.dp)
                )
                // The status text takes the rest of the row after the icon and is limited to two
                // lines, so long messages cannot push the item count down indefinitely.
                Text(
                    text = stringResource(id = viewModel.backupCardStatus.value.display),
                    modifier = Modifier
                        .weight(1f),
                    color = LightMode.C4,
                    style = BeeFont.LF6,
                    maxLines = 2
                )
            }
            // The count is put into the num_of_items_left format string, shown at 80% opacity
            // below the status.
            Text(
                text = stringResource(
                    id = R.string.num_of_items_left,
                    totalCount
                ),
                modifier = Modifier
                    .wrapContentHeight(),
                color = LightMode.C4.copy(alpha = 0.8f),
                style = BeeFont.LF8
            )
        }

        // Animates toward curProgress with the progress-indicator animation spec, so the ring
        // glides between updates instead of jumping.
        var processPct = animateFloatAsState(
            targetValue = curProgress,
            animationSpec = ProgressIndicatorDefaults.ProgressAnimationSpec
        ).value

        // A NaN value, such as a 0/0 fraction would give, is replaced by 0. The ring and the
        // percentage text then never receive NaN.
        if (processPct.isNaN()) {
            processPct = 0f
        }
        // A 90 dp box stacks the ring and the centred percentage text.
        Box(
            modifier = Modifier
                .size(size = 90.dp)
                .background(color = Color.Transparent)
                .align(Alignment.CenterVertically),
            contentAlignment = Alignment.TopStart
        ) {
            RoundedCircularProgress(
                progress = processPct,
                widthSize = 4.dp,
                colorStart = colorResource(id = R.color.backup_circle_start),
                colorEnd = colorResource(id = R.color.backup_circle_end),
                colorBkg = colorResource(id = R.color.backup_circle_bg_main),
                modifier = Modifier
                    .size(size = 90.dp)
                    .align(alignment = Alignment.Center)
            )

            // The percentage text is built from the same NaN-checked, animated value as the ring,
            // so the two always agree while animating.
            Text(
                text = StringUtil.convertProgressToPercentage(
                    progress = processPct
                ),
                modifier = Modifier
                    .align(alignment = Alignment.Center),
                color = LightMode.C4,
                style = BeeFont.AF2
            )
        }
    }
}

@Composable
fun BackupInitCard(homeMainViewModel: HomeMainViewModel) {
    // The init card holds only the status text, at most 220 dp wide and two lines. Tapping the
    // card opens backup settings, as on the other cards.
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
    // Height is the width divided by 1.1666666, so each cell is a little wider than tall. On a 360
    // dp screen the width is (360 − 64 − 16) / 5 = 56 dp and the height is about 48 dp.
    val height = size / 1.1666666F

    // Remembered once for this composable. Every thumbnail reuses the same RequestOptions: Glide
    // caches both the source and the transformed image on disk and centre-crops to fill the cell.
    val options = remember { RequestOptions().diskCacheStrategy(DiskCacheStrategy.ALL).centerCrop() }

    // The top corners are square and the bottom corners rounded by 20 dp, matching the waiting
    // card above, which rounds only its top corners while thumbnails exist. A tap anywhere on the
    // card calls onBackupPicturesRowClick.
    Card(
        onClick = onBackupPicturesRowClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(0.dp, 0.dp, 20.dp, 20.dp),
        backgroundColor = LightMode.C20.copy(0.08f),
        elevation = 0.dp
    ) {
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {

            Spacer(modifier = Modifier.height(16.dp))
            // defaultMinSize keeps the row at least one thumbnail high. The 16 dp side padding
            // matches the padding subtracted in the width calculation above.
            Row(modifier = Modifier
                .fillMaxWidth()
                .defaultMinSize(minHeight = height)
                .padding(start = 16.dp, end = 16.dp), horizontalArrangement = Arrangement.spacedBy(Thumbnails_Row_Arrangement_Space), verticalAlignment = Alignment.Top) {
                // Five fixed slots, 0 to 4, each drawn only if the state holds that many
                // thumbnails; with three thumbnails only cells 0 to 2 appear. Only slot 4 can get
                // the overlay, and only when the state's shadow flag is set.
                // invisibleThumbnailCount is passed to every cell but used only by a cell that
                // draws the overlay.
                for (i in 0..4) {
                    if (i < thumbnailsState.size) {
                        HomeThumbnail(
                            thumbnailsState[i], size, height, thumbnailsState.invisibleThumbnailCount,
                            i == 4 && thumbnailsState.isInvisibleThumbnailShadowVisible, options
                        )
                    }
                }
            }

            // A time of 0 shows "---". Any other value is read as epoch milliseconds by
            // java.util.Date and formatted through DateUtil after the last-backup label.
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

// Thumbnail composables: the photo thumbnail, the failure icon and
// the shadowed count label.
@Composable
private fun HomeThumbnail(photo: BeePhoto, width: Dp, height: Dp, index: Int, invisible: Boolean, options: RequestOptions) {
    // Keyed on the photo, so a new small-size image model is built only when a different photo
    // lands in this slot, not on every recomposition.
    val model = remember(photo) { BeePhotoImageModel(photo, ImageSize.Small) }
    Box(
        modifier = Modifier
            .size(width, height)
            .clip(RoundedCornerShape(4.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        // GlideImage receives the model and options as lambdas. If loading fails, the failure slot
        // shows ThumbnailFailureIcon in place of the image.
        GlideImage(
            imageModel = { model },
            requestOptions = { options },
            failure = { ThumbnailFailureIcon() },
        )
        // Drawn after the image inside the Box, so the dark count overlay lies on top of the photo
        // and inside the same 4 dp rounded clip.
        if (invisible) {
            ThumbnailShadow(HomeThumbnailUtils.getInvisibleThumbnailCountString(index))
        }
    }
}

@Composable
fun ThumbnailFailureIcon() {
    // Fills whatever size the thumbnail box gives it, with a C14 background and a 32 dp failure
    // icon in the centre.
    Box(
        modifier = Modifier.fillMaxSize()
            .background(LightMode.C14),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_default_fail),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
    }
}

@Composable
private fun ThumbnailShadow(countString: String) {
    // A black overlay at 50% opacity fills the cell, and the count string is centred on it in
    // white.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.5f)),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(countString, modifier = Modifier.align(Alignment.Center), color = Color.White)
    }
}

/**
 * Round quick-drop button: a tap opens the drop mask, a drag reports the
 * pointer position in window coordinates to the view model.
 */
@Composable
private fun BeeDropButton(
    model: HomeMainViewModel,
    offset: IntOffset = IntOffset.Zero
) {
    // The mask-open state and click mode are MutableStates held by the view model, so writes from
    // this button's handlers can be seen by any other UI reading the same states.
    val quickDropMaskOpenState = model.quickDropMaskOpenState
    val clickMode = model.clickMode

    // Remembered across recompositions. positionInWindow is refreshed after each layout pass and
    // is what turns local pointer positions into window coordinates.
    val positionInWindow = remember { mutableStateOf(Offset.Zero) }
    val positionInRoot = remember { mutableStateOf(Offset.Zero) }
    val rawX = remember { mutableStateOf(0f) }
    val rawY = remember { mutableStateOf(0f) }

    // While uploadButtonVisibility is false the button is not composed at all, so its gesture
    // handlers and position tracking stop with it.
    if (model.uploadButtonVisibility.value) {
        val buttonSize = 78.dp
        Box(
            modifier = Modifier
                .offset {
                    // The offset lambda is read during placement, so the animated raise moves the
                    // button without recomposing it.
                    offset
                }
                .size(buttonSize)
                .clip(CircleShape)
                .background(if (quickDropMaskOpenState.value) Color.Transparent else LightMode.C1)
                .onGloballyPositioned { coordinates ->
                    positionInWindow.value = coordinates.positionInWindow()
                    positionInRoot.value = coordinates.positionInRoot()
                }
                .clickable {
                    quickDropMaskOpenState.value = true
                    clickMode.value = true
                }
                .then(
                    Modifier.pointerInput(Unit) {
                        // Each move converts the pointer's local position to window coordinates.
                        // For example, with the button at window (140, 1500) and the pointer at
                        // local (30, 40), dragToPressQuickDropButton gets (170, 1540). Drag end
                        // closes the mask and reports the last coordinates to
                        // dragEndToQuickDropButton. Cancel only closes the mask and reports
                        // nothing.
                        detectDragGestures(
                            onDragStart = { clickMode.value = false },
                            onDragEnd = {
                                quickDropMaskOpenState.value = false
                                model.dragEndToQuickDropButton(rawX.value, rawY.value)
                            },
                            onDragCancel = { quickDropMaskOpenState.value = false },
                            onDrag = { change, _ ->
                                rawX.value = change.position.x + positionInWindow.value.x
                                rawY.value = change.position.y + positionInWindow.value.y
                                quickDropMaskOpenState.value = true
                                model.dragToPressQuickDropButton(rawX.value, rawY.value)
                            }
                        )
                        // Same handlers as above, for a drag that begins with a long press.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { clickMode.value = false },
                            onDragEnd = {
                                quickDropMaskOpenState.value = false
                                model.dragEndToQuickDropButton(rawX.value, rawY.value)
                            },
                            onDragCancel = { quickDropMaskOpenState.value = false },
                            onDrag = { change, _ ->
                                rawX.value = change.position.x + positionInWindow.value.x
                                rawY.value = change.position.y + positionInWindow.value.y
                                quickDropMaskOpenState.value = true
                                model.dragToPressQuickDropButton(rawX.value, rawY.value)
                            }
                        )
                    }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            // While the mask is open the button is transparent and its icon is hidden, so nothing
            // of the button shows.
            if (!quickDropMaskOpenState.value) {
                Image(
                    painter = painterResource(id = R.drawable.bt_upload),
                    contentDescription = stringResource(id = R.string.str_null),
                    modifier = Modifier
                        .size(24.dp)
                        .align(Alignment.Center),
                    colorFilter = ColorFilter.tint(LightMode.C4)
                )
            }
        }
    }
}

@Composable
fun FocusBackupNoticeDialog(onCancelClick: () -> Unit, onGoToClick: () -> Unit) {
    // Thin wrapper that passes the focused-backup image, texts and both click handlers to
    // ImageDialog unchanged.
    ImageDialog(
        painter = painterResource(id = R.drawable.thumbnail_focused_backup),
        title = stringResource(id = R.string.keep_app_open_title),
        message = stringResource(id = R.string.keep_app_open_description),
        positiveButtonText = stringResource(id = R.string.go_to_focused_backup),
        onCancelButtonClick = onCancelClick,
        onPositiveButtonClick = onGoToClick
    )
}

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

    // Fixed 134 dp height, tinted with C20 at 8% opacity. A tap opens the backup settings screen.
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
        // The Box stacks its children in order: the background image at the bottom, then the title
        // and status column, then the illustration in the bottom-end corner. The padding is on the
        // start and top only.
        Box(
            modifier = Modifier
                .padding(start = 20.dp, top = 12.dp),
            contentAlignment = Alignment.TopStart,

            ) {
            BeeCardBackgroundImage(
                modifier = Modifier,
                type = BeeCardBackGroundCornerType.Rectangle,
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

            // The 28 dp end padding is applied inside the image's own 138 dp width, so the artwork
            // is drawn in a 110 by 82 dp area at the bottom-end corner.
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

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BackupProcessCard(
    homeMainViewModel: HomeMainViewModel
) {



    val backupCardStatus = homeMainViewModel.backupCardStatus.value
    // collectAsState is read immediately through value, so each progress emission recomposes the
    // whole card.
    val progress = homeMainViewModel.backupProgressStateFlow.collectAsState().value

    val uncompletedUnitCount = progress.uncompletedUnitCount
    val fractionCompleted = progress.fractionCompleted

    // At least 134 dp tall, growing with its content. A tap opens backup settings, just as on the
    // waiting card.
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
        // The outer 20 dp padding insets the panel from the card's sides and top but not its
        // bottom. The background is then drawn with 10 dp corners, and the inner 16 dp padding
        // spaces the content inside it. Both gradient stops are equal, so the tint is flat.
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
                    // The number of units still to back up, shown as a plain number. It is
                    // weighted so the ring and the pause button keep their natural width at the
                    // end.
                    Text(
                        modifier = Modifier.weight(1f),
                        text = "$uncompletedUnitCount",
                        style = BeeFont.LF1
                    )

                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The small ring and the linear bar below both use fractionCompleted
                        // converted with toFloat, so they always show the same fraction.
                        CircularProgressIndicator(
                            progress = fractionCompleted.toFloat(),
                            modifier = Modifier.size(width = 18.dp, height = 18.dp),
                            color = LightMode.C10,
                            strokeWidth = 2.dp
                        )
                        Spacer(modifier = Modifier.width(6.15f.dp))
                        // The 1 dp minimum size and 1 dp content padding replace TextButton's
                        // larger defaults, so the label sits tight against the ring. A click sends
                        // BackupTaskPause; this card changes only when the view model's state
                        // changes.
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

                // A 6 dp bar clipped to 3 dp corners, so its ends are fully rounded. The track is
                // C10 at 30% opacity under the solid C10 fill.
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
