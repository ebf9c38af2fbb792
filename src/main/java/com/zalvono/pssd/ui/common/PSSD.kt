/*
 * Shared Jetpack Compose building blocks for the app's screens: title and radio rows, section
 * separators, progress bars, cards, a top bar and system-bar padding containers, all drawn with
 * the LightMode colors and BeeFont styles. Alongside layout it holds a few small flows.
 * handleUiAction turns a list of UiAction events into file viewing, sharing, toasts and callbacks,
 * reporting each event back once it is handled. createCheckNotificationPermission and
 * NotificationPermissionDialog share one MutableState<NotificationPermissionDialogState>: the
 * returned checker stores the pending data list there before asking for POST_NOTIFICATIONS, the
 * permission callback reads that list back, and the dialog shows while isDialogShown is true. The
 * remaining helpers debounce clicks, open or close a bottom sheet from a coroutine scope, build a
 * link-annotated string and read navigation bar insets.
 */
package com.zalvono.pssd.ui.common

import android.Manifest
import android.content.Context
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.IconButton
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material.TextButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.constraintlayout.compose.ConstraintLayout
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import com.zalvono.pssd.R
import com.zalvono.pssd.extension.toDp
import com.zalvono.pssd.initFont
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.base.SnackbarState
import com.zalvono.pssd.ui.files.NotificationPermissionDialogState
import com.zalvono.pssd.ui.files.UiAction
import com.zalvono.pssd.ui.permission.PermissionRationaleDialog
import com.zalvono.pssd.ui.permission.PermissionRationaleHelper
import com.zalvono.pssd.ui.permission.PermissionState
import com.zalvono.pssd.ui.permission.rememberPermissionState
import com.zalvono.pssd.util.Utils
import com.zalvono.pssd.util.isGranted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Renders TitleSubTitleBlock with the backup folder string as title and a fixed subtitle, calling
 * initFont with the current context first.
 */
@Composable
fun TitleSubTitleBlockPreview() {
    val context = LocalContext.current
    initFont(context)

    val title = stringResource(R.string.backup_folder)
    val subtitle = "Test"
    TitleSubTitleBlock(title = title,
        subTitle = subtitle) {}
}


/**
 * One-line title row at least 48dp high. The click area covers the whole Box, padding included,
 * and accepts taps only when enabled and clickable are both true. Disabled rows draw at 30% alpha,
 * while clickable = false keeps full opacity. Example: enabled = true with clickable = false gives
 * a fully opaque row that ignores taps.
 */
@Composable
fun TitleBlock(title: String,
               color: Color = LightMode.C1_0d7,
               values: PaddingValues = PaddingValues(vertical = 12.dp),
               enabled: Boolean = true,
               clickable: Boolean = true,
               onClick: () -> Unit = {}) {
    Box(modifier = Modifier
        .heightIn(min = 48.dp)
        .clickable(enabled = enabled && clickable, onClick = { onClick() }),
        contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .padding(values)
                .fillMaxWidth()
                .alpha(if (enabled) 1.0f else 0.3f)
            ,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(text = title,
                color = color,
                style = BeeFont.LF6)
        }
    }
}

/**
 * Title with a subtitle below it, at least 68dp high; dimmed when disabled.
 */
@Composable
fun TitleSubTitleBlock(
    title: String,
    subTitle: String,
    titleColor: Color = LightMode.C1,
    subTitleColor: Color = LightMode.C2,
    padding: PaddingValues = PaddingValues(vertical = 12.dp),
    enabled: Boolean = true,
    clickable: Boolean = true,
    onClick: () -> Unit = {},
) {
    // heightIn only sets a floor, so a long title or subtitle still grows the block past 68dp. The
    // clickable sits outside the padding, so taps inside the 12dp margins also count.
    Box(
        modifier = Modifier
            .heightIn(min = 68.dp)
            .clickable(
                enabled = enabled && clickable,
                onClick = { onClick() }
            )
    ) {
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxWidth()
                .alpha(if (enabled) 1f else 0.3f)
        ) {
            Text(
                text = title,
                color = titleColor,
                style = BeeFont.LF6,
            )
            Spacer(modifier = Modifier.size(2.dp))
            Text(
                text = subTitle,
                color = subTitleColor,
                style = BeeFont.LF8,
            )
        }
    }
}

/**
 * Title with a subtitle of at most two lines below it; dimmed when disabled.
 */
@Composable
fun TitleSubTitleCustomerBlock(
    title: String,
    subTitle: String,
    titleColor: Color = Color.Unspecified,
    subTitleColor: Color = LightMode.C2,
    padding: PaddingValues = PaddingValues(vertical = 12.dp),
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Unlike TitleSubTitleBlock, height follows the content with no minimum, and the single
    // enabled flag both gates clicks and dims the block.
    Box(
        modifier = Modifier
            .wrapContentHeight()
            .clickable(
                enabled = enabled,
                onClick = { onClick() }
            )
    ) {
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxWidth()
                .alpha(if (enabled) 1f else 0.3f)
        ) {
            Text(
                text = title,
                color = titleColor,
                style = BeeFont.LF6,
            )
            Spacer(modifier = Modifier.size(2.dp))
            Text(
                text = subTitle,
                color = subTitleColor,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
                style = BeeFont.LF8,
            )
        }
    }
}

// A clickable radio row with a single title.
@Composable
fun Radio1Block(
    title: String,
    checked: Boolean,
    onClick: () -> Unit,
) {
    // Fixed 48dp height. The icon and the title are centred vertically through align, overriding
    // the row's Top alignment, and the whole row, icon included, is the tap target.
    Row(
        modifier = Modifier
            .height(48.dp)
            .fillMaxWidth()
            .clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // checked selects bt_choose and unchecked selects bt_check_all_off; the radio rows below
        // use the same pair.
        Image(
            painter = painterResource(
                id = if (checked) {
                    R.drawable.bt_choose
                } else {
                    R.drawable.bt_check_all_off
                }
            ),
            contentDescription = stringResource(id = R.string.str_null),
            modifier = Modifier.align(Alignment.CenterVertically)
        )
        Text(
            text = title,
            modifier = Modifier
                .padding(start = 12.dp)
                .fillMaxWidth()
                .align(Alignment.CenterVertically),
            color = LightMode.C2,
            style = BeeFont.LF6
        )
    }
}

// A clickable row with a title, a subtitle of at most two lines and a radio icon on the right.
@Composable
fun RadioTitleSubTitleBlock(
    title: String,
    subTitle: String,
    titleColor: Color = Color.Unspecified,
    subTitleColor: Color = LightMode.C2,
    checked: Boolean,
    onClick: () -> Unit,
) {
    Box(
        modifier = Modifier
            .wrapContentHeight()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier
                .wrapContentHeight(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // weight(1f) gives the text all the width left after the 24dp icon and the 28dp
            // spacer, so a long title wraps instead of pushing the icon off screen.
            Column(
                modifier = Modifier
                    .padding(start = 16.dp, top = 12.dp, end = 0.dp, bottom = 4.dp)
                    .weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = title,
                    color = titleColor,
                    style = BeeFont.LF6
                )
                // No overflow is set here, so a subtitle longer than two lines is clipped without
                // an ellipsis, unlike in TitleSubTitleCustomerBlock.
                Text(
                    text = subTitle,
                    color = subTitleColor,
                    maxLines = 2,
                    style = BeeFont.LF8
                )
            }
            Image(
                painter = painterResource(
                    id = if (checked) {
                        R.drawable.bt_choose
                    } else {
                        R.drawable.bt_check_all_off
                    }
                ),
                contentDescription = stringResource(id = R.string.str_null),
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.CenterVertically)
            )
            // 28dp trailing gap after the icon. The customer variant below repeats 24dp + 28dp, so
            // its text columns line up with this row's.
            Spacer(
                modifier = Modifier.width(28.dp)
            )
        }
    }
}

// Draws a clickable row with a selection icon and a title, and a divider and
// extra customer-folder block with the subtitle when the row is checked.
@Composable
fun RadioTitleSubTitleCustomerBlock(
    title: String = "",
    subTitle: String,
    titleColor: Color = LightMode.C1,
    subTitleColor: Color = LightMode.C2,
    checked: Boolean,
    onClick: () -> Unit,
) {
    // The clickable covers the whole column. When checked, the expanded folder part can be tapped
    // too and calls the same onClick.
    Column(
        modifier = Modifier.clickable {
            onClick()
        }
    ) {
        // Top customized Item
        Row(
            modifier = Modifier
                .heightIn(min = 48.dp)
        ) {
            // Title
            Column(
                modifier = Modifier
                    .weight(1f)
                    .align(alignment = Alignment.CenterVertically)
                    .padding(start = 16.dp)
            ) {
                // The top row's text comes from a string resource; titleColor tints both it and
                // the folder label below.
                Text(
                    text = stringResource(id = R.string.destination_type_customize),
                    color = titleColor,
                    style = BeeFont.LF6
                )
                // No SubTitle
            }
            // Icon
            val defaultIcon: Int
            if (checked)
                defaultIcon = R.drawable.bt_choose
            else
                defaultIcon = R.drawable.bt_check_all_off
            Image(
                modifier = Modifier
                    .size(24.dp)
                    .align(alignment = Alignment.CenterVertically),
                painter = painterResource(id = defaultIcon),
                contentDescription = stringResource(R.string.str_null),
            )
            Spacer(
                modifier = Modifier.width(28.dp)
            )
        }

        // Sub Customized Item
        if(checked){
            // Shown only while checked, so toggling checked adds or removes the divider and the
            // folder rows and changes the block's height.
            DividerLine(
                modifier = Modifier.padding(start = 16.dp)
            )
            Box(
                modifier = Modifier.wrapContentHeight()
            ) {
                Row(
                ) {
                    // Title and SubTitle
                    Column(
                        modifier = Modifier
                            .padding(start = 16.dp, top = 12.dp, bottom = 4.dp)
                            .weight(1f)
                    ) {
                        Text(
                            text = stringResource(id = R.string.destination_customize_folder),
                            color = titleColor,
                            style = BeeFont.LF6
                        )
                        Text(
                            text = subTitle,
                            color = subTitleColor,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                            style = BeeFont.LF8
                        )
                    }
                    // Placeholder keeping the same width as the icon above
                    Box(
                        modifier = Modifier
                            .size(24.dp)
                            .align(alignment = Alignment.CenterVertically)
                    )
                    Spacer(
                        modifier = Modifier.width(28.dp)
                    )
                }
            }
        }
    }
}

/**
 * Draws a track of the given width in color, with a filled part growing from the start edge.
 * progress is an Int percentage divided by 100f as a Float, so 45 fills 0.45 of the width, for
 * example 90dp of a 200dp bar. The f suffix keeps the division from being integer division, which
 * would give 0.
 */
@Composable
fun CustomProgressBar(
  modifier: Modifier,
  width: Dp,
  color: Color,
  foregroundColor: Brush,
  progress: Int
) {
  // The caller's modifier is applied first, so it has to give the bar its height; the inner box
  // only fills the height it receives.
  Box(
    modifier = modifier
      .background(color = color)
      .width(width = width)
  ) {
    // progress is a percentage (0..100) of the bar width
    Box(
      modifier = Modifier
        .fillMaxHeight()
        .background(brush = foregroundColor)
        .fillMaxWidth(fraction = (progress / 100f))
    )
  }
}

/**
 * Section label in C20 with the LF9 style, with 16dp of space above and 4dp below, across the full
 * width.
 */
@Composable
@Suppress("knowledge/use-dark-theme-tokens")
fun DividerBlock(
  modifier: Modifier = Modifier,
  text: String,
) {
  Column(
    modifier = modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Spacer(modifier = Modifier.height(16.dp))
    Text(
      text = text,
      modifier = Modifier.wrapContentHeight(),
      color = LightMode.C20,
      style = BeeFont.LF9
    )
    Spacer(modifier = Modifier.height(4.dp))
  }
}

/**
 * Fixed 48dp separator band tinted with C11 at half alpha. Two 18dp C18 strips cap it: the top
 * strip rounds its bottom corners and the bottom strip rounds its top corners. The weighted spacer
 * takes the remaining 48 - 18 - 18 = 12dp, so the tint shows as a rounded gap between two
 * sections.
 */
@Composable
@Suppress("knowledge/use-dark-theme-tokens")
fun SplitSection() {
  Column(
    modifier = Modifier
      .height(48.dp)
      .fillMaxWidth()
      .background(color = LightMode.C11.copy(alpha = 0.5f)),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    Box(
      modifier = Modifier
        .height(18.dp)
        .fillMaxWidth()
        .clip(
          shape = RoundedCornerShape(
            topStart = 0.dp,
            topEnd = 0.dp,
            bottomEnd = 18.dp,
            bottomStart = 18.dp
          )
        )
        .background(LightMode.C18)
    ) {

    }
    Spacer(modifier = Modifier.weight(1f))
    Box(
      modifier = Modifier
        .height(18.dp)
        .fillMaxWidth()
        .clip(
          shape = RoundedCornerShape(
            topStart = 18.dp,
            topEnd = 18.dp,
            bottomEnd = 0.dp,
            bottomStart = 0.dp
          )
        )
        .background(LightMode.C18)
    ) {

    }
  }
}

/**
 * Row with a back IconButton, a title that takes all free width through weight(1f), and optional
 * trailing content that therefore lands at the right edge. The icon is always tinted black,
 * whatever painter is passed.
 */
@Composable
fun BeeTopBar(
    title: String,
    painter: Painter = painterResource(id = R.drawable.bt_back),
    onBackClick: () -> Unit,
    content: @Composable () -> Unit = {}
) {
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        IconButton(onClick = onBackClick) {
            Image(
                painter = painter,
                contentDescription = stringResource(id = R.string.str_null),
                colorFilter = ColorFilter.tint(color = Color.Black)
            )
        }
        Text(
            text = title,
            modifier = Modifier
                .align(Alignment.CenterVertically)
                .weight(1f),
            color = LightMode.C1,
            style = BeeFont.LF3
        )
        content()
    }
}

/**
 * Modal loading dialog driven by show. Nothing is composed while show.value is false, and a back
 * press or an outside tap sets it to false, which removes the dialog on the next recomposition.
 * The caller can also hide it by clearing show.
 */
@Composable
fun ProgressUI(
    show: MutableState<Boolean>,
    s: String = stringResource(id = R.string.connecting),
    function: () -> Unit = {}
) {
    if (show.value) {
        val loadingAniRes = "ic_relay.json"
        // The Lottie composition is loaded from the asset file and remembered only while this
        // branch is composed.
        val composition by rememberLottieComposition(LottieCompositionSpec.Asset(loadingAniRes))
        // The animation size is 20% of the screen width; for example, a 360dp wide screen gives
        // 72dp.
        val size = (LocalConfiguration.current.screenWidthDp * 0.2f).dp
        Dialog(
            onDismissRequest = {
                show.value = false
            },
            properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // IterateForever loops the animation for as long as the dialog stays shown.
                LottieAnimation(
                    composition,
                    modifier = Modifier.size(size),
                    iterations = LottieConstants.IterateForever
                )
                Spacer(modifier = Modifier.size(12.dp))
                Text(
                    text = s,
                    color = LightMode.C4,
                    style = BeeFont.LF6
                )
            }
            BackHandler(false) {
                function()
            }
        }
    }
}

/**
 * Extension on BoxScope, so the image can align itself to the bottom-end corner of the enclosing
 * Box. The drawable comes from the type's resId, with Round as the default.
 */
@Composable
fun BoxScope.BeeCardBackgroundImage(
    modifier: Modifier = Modifier,
    type: BeeCardBackGroundCornerType = BeeCardBackGroundCornerType.Round
) {
    Image(
        painter = painterResource(id = type.resId),
        contentDescription = null,
        modifier = modifier.align(alignment = Alignment.BottomEnd)
    )
}

// Clickable rounded card with the bee background image, a title and custom content.
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BeeCard(
    title: String,
    onClick: () -> Unit,
    content: @Composable () -> Unit
) {
    // Fixed 134dp card with 25dp corners, no elevation, and C20 at 8% alpha as its fill.
    Card(
        onClick = { onClick() },
        modifier = Modifier
            .height(134.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(25.dp),
        backgroundColor = LightMode.C20.copy(alpha = 0.08f),
        elevation = 0.dp
    ) {
        // This padding also applies to the background image, which sits 20dp and 12dp in from the
        // start and top but flush with the bottom-end corner.
        Box(
            contentAlignment = Alignment.TopStart,
            modifier = Modifier.padding(start = 20.dp, top = 12.dp)
        ) {
            // Drawn before the ConstraintLayout, so the title and the content paint over it.
            BeeCardBackgroundImage(Modifier, BeeCardBackGroundCornerType.Round)
            ConstraintLayout(
                modifier = Modifier.fillMaxSize()
            ) {
                androidx.compose.material.Text(
                    text = title,
                    modifier = Modifier.constrainAs(createRef()) {
                        top.linkTo(parent.top)
                        start.linkTo(parent.start)
                    },
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = LightMode.C40
                )

                // The 20dp top padding keeps content below the title, and BottomCenter alignment
                // pins it to the bottom of the card.
                Box(
                    modifier = Modifier
                        .padding(top = 20.dp)
                        .fillMaxSize(),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    content()
                }
            }
        }
    }
}

// Runs each pending UI action once per new action list, then reports it as handled.
@Composable
fun handleUiAction(
    actionList: List<UiAction>,
    onShowSnackbar: (SnackbarState) -> Unit = {},
    onShowSelectMergePhotoFileTypeSheet: (SelectMergePhotoFileTypeState) -> Unit = {},
    onDisableSelectionMode: () -> Unit = {},
    onHandleAction: (UiAction) -> Unit
) {
    val context = LocalContext.current
    // Keyed on the list itself. The effect restarts only when a list unequal to the previous one
    // arrives, so recomposing with an equal list does not repeat the actions.
    LaunchedEffect(key1 = actionList) {
        actionList.forEach { event ->
            when (event) {
                is UiAction.ViewFile -> {
                    // viewFile returns whether an app could open the uri; false produces a short
                    // toast and nothing else.
                    val isFileOpened = Utils.viewFile(context, event.fileUri)
                    if (!isFileOpened) {
                        Toast.makeText(
                            context,
                            R.string.no_third_party_app_to_open,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                is UiAction.InstallApk -> {
                    // APKs go through the same viewFile call; only the failure message differs.
                    if (!Utils.viewFile(context, event.fileUri)) {
                        Toast.makeText(
                            context,
                            R.string.error_failed_to_install_apk,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                is UiAction.ShareFile -> {
                    // The single-file share also passes the file name; the multi-file case below
                    // sends only the uri list.
                    Utils.startActivityForSend(
                        context,
                        event.mimeType,
                        event.fileUri,
                        event.fileName
                    )
                }

                is UiAction.ShareFiles -> {
                    Utils.startActivityForSend(
                        context,
                        event.mimeType,
                        event.fileUriList
                    )
                }

                is UiAction.ShowSnackbar -> onShowSnackbar(event.state)
                is UiAction.ShowToast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
                is UiAction.ShowSelectMergePhotoFileTypeSheet -> onShowSelectMergePhotoFileTypeSheet(event.selectMergePhotoFileTypeState)
                is UiAction.DisableSelectionMode -> onDisableSelectionMode()
            }
            // Called after every event, whether or not opening it succeeded, so the caller can
            // drop it from its pending list. The toast or callback for that event has already run
            // by then.
            onHandleAction(event)
        }
    }
}

/**
 * Sets up notification permission checking and returns a checker to call with a data list. The
 * checker stores the list in dialogState before requesting. The permission result callback reads
 * the list back from dialogState.dataList and passes it to onCheckResult whether or not permission
 * was granted. When the system would not show its own UI, the callback also sets isDialogShown to
 * !showDontShowAgainCheckbox. PermissionRationaleDialog is composed here, so the rationale helper
 * has a place to draw.
 */
@Composable
fun createCheckNotificationPermission(
    dialogState: MutableState<NotificationPermissionDialogState>,
    showDontShowAgainCheckbox: Boolean,
    rationaleTitleText: Int,
    onCheckResult: (List<*>) -> Unit,
): (List<*>) -> Unit {
    // The result callback ignores its first argument and reads dialogState at call time, so it
    // sees the list the checker stored just before the request. The copy keeps that dataList and
    // changes only isDialogShown.
    val notificationPermissionState = rememberPermissionState(Manifest.permission.POST_NOTIFICATIONS) { _, shouldShowUi ->
        val stateInnerClass = dialogState.value
        onCheckResult(stateInnerClass.dataList)
        if (!shouldShowUi) {
            dialogState.value = stateInnerClass.copy(isDialogShown = !showDontShowAgainCheckbox)
        }
    }
    val context = LocalContext.current
    // Rebuilt only when rationaleTitleText changes; until then the helper keeps the context
    // captured when it was built.
    val rationaleHelper = remember(rationaleTitleText) {
        PermissionRationaleHelper(
            context,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            R.drawable.img_notification,
            R.string.enable_notification_dialog_title,
            rationaleTitleText,
        )
    }
    PermissionRationaleDialog(rationaleHelper)

    // The flag is passed on as isDontShowAgainCheckboxChecked, so the pre-Android 13 branch shows
    // the dialog only when the flag is false.
    return createCheckToLaunchPermissionRequest(notificationPermissionState, rationaleHelper, dialogState, showDontShowAgainCheckbox, onCheckResult)
}

/**
 * Each call picks one of three paths. If permission is already granted, it calls
 * onCheckResult(list) at once and leaves dialogState untouched. Below Android 13, it records the
 * list, shows the dialog unless the flag is set, and still calls onCheckResult. On Android 13 and
 * later, it records the list and asks rationaleHelper to run the system request, leaving
 * onCheckResult to the permission callback.
 */
private fun createCheckToLaunchPermissionRequest(
    notificationPermissionState: PermissionState,
    rationaleHelper: PermissionRationaleHelper,
    dialogState: MutableState<NotificationPermissionDialogState>,
    isDontShowAgainCheckboxChecked: Boolean,
    onCheckResult: (List<*>) -> Unit,
): (List<*>) -> Unit = {
    if (notificationPermissionState.status.isGranted()) {
        onCheckResult(it)
    } else {
        // Before Android 13 there is no runtime notification permission to request
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            dialogState.value = NotificationPermissionDialogState(isDialogShown = !isDontShowAgainCheckboxChecked, dataList = it)
            onCheckResult(it)
        } else {
            // The list has to be stored before launchPermissionRequest, because the result
            // callback takes it from dialogState and not from this call.
            dialogState.value = NotificationPermissionDialogState(dataList = it)
            rationaleHelper.request {
                notificationPermissionState.launchPermissionRequest()
            }
        }
    }
}

/**
 * Writes each toggle straight into checkState, which NotificationPermissionDialog reads when OK is
 * pressed.
 */
@Composable
fun DontShowAgainCheckbox(checkState: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checkState.value,
            onCheckedChange = { checkState.value = it },
        )
        Text(
            text = stringResource(id = R.string.dont_show_this_again),
            color = LightMode.C1,
            style = BeeFont.LF7,
        )
    }
}

/**
 * Text-only button in C20 with the LF7 style; both actions of the notification dialog use it.
 */
@Composable
fun DialogPositiveButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(
            text = text,
            color = LightMode.C20,
            style = BeeFont.LF7,
        )
    }
}

// Dialog asking for the notification permission, with a "don't show again"
// checkbox and the OK and Settings buttons.
@Composable
fun NotificationPermissionDialog(
    dialogState: MutableState<NotificationPermissionDialogState>,
    msg: String = stringResource(id = R.string.permission_need_notification),
    isDontShowAgainCheckboxChecked: Boolean,
    setDoNotShowAgain: (Boolean) -> Unit = {}
) {
    // currentState is read once per composition. Every close below copies this snapshot, so
    // dataList and the other fields survive and only isDialogShown is turned off.
    val currentState = dialogState.value
    // Returning early keeps everything after it out of composition, including dontShowAgain and
    // the sync effect. The local checkbox state therefore starts over each time the dialog is
    // shown again.
    if (!currentState.isDialogShown) return
    val context: Context = LocalContext.current
    // Starts as false; the effect at the end then copies isDontShowAgainCheckboxChecked into it
    // after the first composition.
    val dontShowAgain = remember { mutableStateOf(false) }
    Dialog(onDismissRequest = {
        dialogState.value = currentState.copy(
            isDialogShown = false
        )
    }) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(LightMode.C18, shape = RoundedCornerShape(8.dp))
        ) {
            Text(
                text = stringResource(id = R.string.permission_request),
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
                color = LightMode.C1,
                style = BeeFont.LF3
            )
            Text(
                text = msg,
                modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                color = LightMode.C1,
                style = BeeFont.LF7,
            )

            DontShowAgainCheckbox(dontShowAgain)
            Spacer(Modifier.size(10.dp))
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.End
            ) {
                // OK closes the dialog and reports the checkbox value through setDoNotShowAgain.
                DialogPositiveButton(text = stringResource(id = R.string.common_ok), onClick = {
                    dialogState.value = currentState.copy(
                        isDialogShown = false
                    )
                    setDoNotShowAgain(dontShowAgain.value)
                })
                // Settings opens the permission settings intent and closes the dialog without
                // calling setDoNotShowAgain, so the checkbox choice is not reported on this path.
                DialogPositiveButton(text = stringResource(id = R.string.settings), onClick = {
                    context.startActivity(Utils.getPermissionSettingIntent(context))
                    dialogState.value = currentState.copy(
                        isDialogShown = false
                    )
                })
            }
        }
    }
        // Keep the checkbox in sync with the given checked value
        LaunchedEffect(isDontShowAgainCheckboxChecked) {
            // The effect restarts whenever the parameter changes, and each run emits that value
            // once into dontShowAgain. A later change of the parameter therefore overwrites
            // whatever the user had ticked.
            snapshotFlow {
                isDontShowAgainCheckboxChecked
            }.distinctUntilChanged()
                .collect {
                    dontShowAgain.value = it
                }
        }
}

@Composable
fun RoundedCircularProgress(
    progress: Float,
    widthSize: Dp,
    colorStart: Color,
    colorEnd: Color,
    colorBkg: Color,
    modifier: Modifier = Modifier,
    content: @Composable (() -> Unit)? = null
) {
    // The caller's modifier comes before size(100.dp), so a size set by the caller takes
    // precedence; otherwise the box is 100dp square. content, when given, draws after the
    // indicator and so appears on top of it.
    Box(modifier = modifier.size(100.dp)) {
        GradientProgressIndicator(
            modifier = modifier,
            progress = progress,
            bgColor = colorBkg,
            gradientStart = colorStart,
            gradientEnd = colorEnd,
            strokeWidth = widthSize
        )
        content?.invoke()
    }
}


/**
 * ModalBottomSheetState.show suspends while the sheet animates. It therefore runs in a new
 * coroutine on the given scope, this function returns at once, and cancelling the scope stops the
 * animation.
 */
@OptIn(ExperimentalMaterialApi::class)
fun openModalBottomSheet(coroutineScope: CoroutineScope, sheetState: ModalBottomSheetState) {
    coroutineScope.launch {
        sheetState.show()
    }
}

/**
 * Same pattern as openModalBottomSheet, using hide.
 */
@OptIn(ExperimentalMaterialApi::class)
fun closeModalBottomSheet(coroutineScope: CoroutineScope, sheetState: ModalBottomSheetState) {
    coroutineScope.launch {
        sheetState.hide()
    }
}

// The first occurrence of targetString is styled and annotated as "hyper_link" with the url.
fun getHyperLinkAnnotatedString(
    string: String,
    color: Color,
    targetString: String,
    url: String
): AnnotatedString {
    // Splits the string on targetString. Example: string "Read the terms now" with targetString
    // "terms" gives the pieces "Read the " and " now". The result is "Read the " in color, then
    // "terms" in C20 tagged with url, then " now" in color. If targetString is not found, split
    // returns a single piece and the whole string is appended in color with no annotation.
    return buildAnnotatedString {
        val spanList = string.split(targetString)
        if (spanList.size <= 1) {
            withStyle(style = SpanStyle(color = color)) {
                append(string)
            }
        } else {
            withStyle(style = SpanStyle(color = color)) {
                append(spanList[0])
            }
            // The annotation opened here is closed by pop() right after targetString, so it spans
            // exactly the link text.
            pushStringAnnotation("hyper_link", url)
            withStyle(
                style = SpanStyle(
                    color = LightMode.C20
                )
            ) {
                append(targetString)
            }
            pop()
            for (i in 1 until spanList.size) {
                withStyle(style = SpanStyle(color = color)) {
                    append(spanList[i])
                }
            }
        }

    }
}

/**
 * 56dp touch box with the icon button centred inside; the icon uses the given tint and content
 * description.
 */
@Composable
fun TopIconActionButton(
    iconRes: Int,
    contentDescription: String,
    colorFilter: ColorFilter,
    onClick: () -> Unit
) {
    Box(modifier = Modifier.size(56.dp)) {
        IconButton(onClick = onClick, modifier = Modifier.align(Alignment.Center)) {
            Image(
                painter = painterResource(iconRes),
                contentDescription = contentDescription,
                colorFilter = colorFilter
            )
        }
    }
}

/**
 * Fills the screen with a Surface of the given color, inset by the system bars.
 */
@Composable
fun SystemBarsPaddingSurface(color: Color, content: @Composable () -> Unit) {
    SystemBarsPaddingSurfaceContent(color = color, content = content)
}

@Composable
fun SystemBarsPaddingBox(
    color: Color = Color.Transparent,
    content: @Composable BoxScope.() -> Unit
) {
    // The outer Box paints color across the whole screen, including behind the system bars, while
    // the inner Box insets the content by the size of the system bars.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .windowInsetsPadding(WindowInsets.systemBars),
            content = content
        )
    }
}

@Composable
private fun SystemBarsPaddingSurfaceContent(
    color: Color,
    content: @Composable () -> Unit
) {
    // windowInsetsPadding comes before Surface's own background. The color therefore fills only
    // the inset area, and the system bar regions stay unpainted, unlike in SystemBarsPaddingBox.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.systemBars), // Ensure it applies to all system bars
        color = color
    ) {
        content()
    }
}

// Ignores clicks arriving within delayMillis of the last accepted one.
@Composable
fun debounceOnClick(delayMillis: Long = 1000L, onClick: () -> Unit): () -> Unit {
    // Remembered without keys, so the last accepted time survives changes to delayMillis or
    // onClick. It starts at 0, so the first click passes unless delayMillis exceeds the current
    // epoch time in milliseconds.
    val lastClickTime = remember { mutableStateOf(0L) }

    // The returned lambda is rebuilt when delayMillis or onClick changes, so it calls the latest
    // onClick.
    return remember(delayMillis, onClick) {
        {
            val currentTime = System.currentTimeMillis()
            // Measured from the last accepted click, not the last tap. With 1000ms, taps at 5000,
            // 5600 and 6000 run the first and the last; 6000 - 5000 = 1000 meets the >= test.
            if (currentTime - lastClickTime.value >= delayMillis) {
                lastClickTime.value = currentTime
                onClick()
            }
        }
    }
}

@Composable
fun getNavigationBarsHorizontalPaddingValues(): Pair<Dp, Dp> {
    val windowInsets = WindowInsets.navigationBars
    val density = LocalDensity.current
    // A fixed Ltr makes getLeft and getRight return the physical left and right insets, whatever
    // the direction of the locale.
    val layoutDirection = LayoutDirection.Ltr

    // The insets come as pixel Ints for the current density and are converted with the toDp
    // extension.
    val leftPadding = windowInsets.getLeft(density, layoutDirection).toDp()
    val rightPadding = windowInsets.getRight(density, layoutDirection).toDp()

    // first is the left inset and second is the right inset.
    return leftPadding to rightPadding
}

/**
 * Shows a snackbar each time a different non-null state arrives. The effect is keyed on state, so
 * an equal state on recomposition does nothing, and null runs the effect without calling
 * onShowSnackbar.
 */
@Composable
fun detectToShowSnackbar(state: SnackbarState?, onShowSnackbar: (SnackbarState) -> Unit) {
    val effectBlock: suspend CoroutineScope.() -> Unit = remember(state, onShowSnackbar) {
        {
            state?.let {
                onShowSnackbar(it)
            }
        }
    }
    LaunchedEffect(key1 = state, block = effectBlock)
}
