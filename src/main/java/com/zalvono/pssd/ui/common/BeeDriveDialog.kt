/*
 * Provides the app's shared Compose dialogs and a bottom sheet: a generic message dialog driven by
 * BeeDriveDialogState, an image dialog, a beta-program dialog, a bottom sheet with an opt-out
 * checkbox, and a create-folder dialog with a filtered name field. Several of them paint their
 * surface with beeDriveDialogBackground and end in BeeDriveDialogButtonsRow, which puts
 * BeeDriveTextButton in the dialog colours. Visibility lives in state the caller holds.
 * BeeDriveMessageDialog draws nothing unless its state's show flag is set, and CreateFolderDialog
 * reads and clears a MutableState<Boolean>. The folder name goes from InputTextField into one
 * shared MutableState<String> and is read by the create button's click handler.
 */
package com.zalvono.pssd.ui.common

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.BackupStyles
import com.zalvono.pssd.ui.settings.SettingBetaDialogState
import com.zalvono.pssd.ui.theme.BeeDriveTextButton
import com.zalvono.pssd.ui.theme.NoRippleInteractionSource
import com.zalvono.pssd.util.StringUtil
import com.zalvono.pssd.util.Utils
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.delay
import kotlin.collections.firstOrNull

@Composable
fun BeeDriveDialogTextButton(
    enabled: Boolean = true,
    text: String,
    onClick: () -> Unit
) {
    // Passes the call straight to BeeDriveTextButton with fixed colours: LightMode.C20 when
    // enabled and LightMode.C11 when disabled. Every button in the shared buttons row looks the
    // same.
    BeeDriveTextButton(
        enabled = enabled,
        text = text,
        onClick = onClick,
        enabledColor = LightMode.C20,
        disabledColor = LightMode.C11
    )
}

/**
 * Lays out dialog buttons flush to the end edge, with the optional secondary button before the
 * primary one. The primary button is always drawn, even when its text is empty. enable and
 * dismissenable only go on to the enabled flag of each button.
 */
@Composable
fun BeeDriveDialogButtonsRow(
    modifier: Modifier = Modifier,
    enable: Boolean = true,
    text: String = stringResource(R.string.common_ok),
    onPrimaryClick: () -> Unit = {},
    dismissenable: Boolean = true,
    secondaryText: String? = null,
    onSecondaryClick: () -> Unit = {},
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // The dismiss button is shown only when it has a label
        secondaryText?.takeIf { it.isNotEmpty() }?.let {
            // The secondary button sits to the left of the primary one, with 5 dp between them. A
            // null or empty secondaryText drops both the button and this gap.
            BeeDriveDialogTextButton(enabled = dismissenable, text = it, onClick = onSecondaryClick)
            Spacer(Modifier.size(5.dp))
        }
        BeeDriveDialogTextButton(enabled = enable, text = text, onClick = onPrimaryClick)
        // Trailing 16 dp so the primary button does not touch the dialog's end edge.
        Spacer(Modifier.size(16.dp))
    }
}

/**
 * Fills the area behind the dialog content with LightMode.C18 and rounds all four corners by 8 dp.
 */
internal fun Modifier.beeDriveDialogBackground(): Modifier =
    then(background(LightMode.C18, RoundedCornerShape(8.dp)))

/**
 * Rounds only the top corners, so a sheet anchored at the screen bottom keeps square bottom edges.
 */
internal fun Modifier.beeDriveActionSheetBackground(): Modifier =
    then(background(LightMode.C18, RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)))

/**
 * @param title Title held by the dialog state.
 * @param message Message held by the dialog state.
 * @return the remembered [BeeDriveDialogState]
 */
@Composable
fun rememberBeeDriveDialogState(
    title: String = "",
    message: String = ""
): BeeDriveDialogState {
    // The show flag is remembered apart from the state object, so it survives each time the keyed
    // remember below rebuilds the state.
    val isShow: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Rebuilds the state whenever title, message or the flag changes. For example,
    // onVisibleChange(true) writes true into isShow. That recomposes with a new key and gives back
    // a new BeeDriveDialogState whose show is true. Callers must read the returned value fresh on
    // each composition and not keep an old instance.
    return remember(title, message, isShow.value) {
        BeeDriveDialogState(
            show = isShow.value,
            title = title,
            message = message,
            onVisibleChange = { isShow.value = it }
        )
    }
}

/**
 * A styled Dialog used across the app.
 *
 * - Optional title and a scrollable message body.
 * - Optional custom Compose content rendered between the message and the buttons.
 * - Buttons row shown when the confirm or cancel text is not empty.
 */
@Composable
fun BeeDriveMessageDialog(
    dialogState: BeeDriveDialogState,
    customContent: (@Composable BoxScope.() -> Unit)? = null,
    confirmBtnText: String = stringResource(R.string.common_ok),
    onConfirmClick: () -> Unit = { },
    dismissBtnText: String? = null,
    onDismissClick: () -> Unit = { },
    onDismissRequest: () -> Unit = { },
) {
    // Hidden state composes nothing, so no Dialog window exists until show becomes true.
    if (!dialogState.show) return

    // Back press and outside taps are allowed, but they only call onDismissRequest. Hiding the
    // dialog is the caller's job, through the state.
    Dialog(
        onDismissRequest = onDismissRequest,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true
        )
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .beeDriveDialogBackground()
        ) {
            // Each section adds its own 16 dp or 8 dp spacer after itself, so an empty title or
            // message leaves no gap behind.
            Spacer(modifier = Modifier.size(16.dp))

            // title
            if (dialogState.title.isNotEmpty()) {
                Text(
                    modifier = Modifier.padding(horizontal = 24.dp),
                    text = dialogState.title,
                    color = LightMode.C1,
                    style = BeeFont.LF3
                )
                Spacer(modifier = Modifier.size(16.dp))
            }

            // message
            if (dialogState.message.isNotEmpty()) {
                // weight(1f, fill = false) lets a long message shrink to the space left and
                // scroll, so the buttons below stay on screen. A short message takes only its own
                // height.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        modifier = Modifier.padding(horizontal = 24.dp),
                        text = StringUtil.parseSimpleBoldHtmlTag(dialogState.message),
                        color = LightMode.C1,
                        style = BeeFont.LF6
                    )
                }
                Spacer(modifier = Modifier.size(16.dp))
            }

            // custom content
            customContent?.let {
                // Custom content is centred and padded 24 dp on each side. SelectItemDialog places
                // its LazyColumn here.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    it()
                }
                Spacer(modifier = Modifier.size(8.dp))
            }

            // buttons
            if (confirmBtnText.isNotEmpty() || (dismissBtnText?.isNotEmpty() == true)) {
                Spacer(modifier = Modifier.size(8.dp))

                // Only the four button arguments are passed on. Enable flags keep their defaults,
                // so both buttons here are always enabled.
                BeeDriveDialogButtonsRow(
                    text = confirmBtnText,
                    onPrimaryClick = onConfirmClick,
                    secondaryText = dismissBtnText,
                    onSecondaryClick = onDismissClick
                )
            }

            Spacer(modifier = Modifier.size(8.dp))
        }
    }
}

@Composable
fun ImageDialog(
    painter: Painter?,
    title: String,
    message: String,
    positiveButtonText: String,
    onCancelButtonClick: () -> Unit,
    onPositiveButtonClick: () -> Unit
) {
    // Dismissing by back press or an outside tap runs the same callback as the left Cancel button,
    // never onPositiveButtonClick.
    AlertDialog(
        onDismissRequest = { onCancelButtonClick.invoke() },
        confirmButton = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // The left button has a fixed "Cancel" label on the dialog-coloured background, so
                // it looks flat against the surface. The weighted Spacer pushes the positive
                // button to the far right.
                Button(
                    interactionSource = NoRippleInteractionSource(),
                    onClick = { onCancelButtonClick.invoke() },
                    modifier = Modifier.wrapContentSize(),
                    colors = ButtonDefaults.buttonColors(backgroundColor = LightMode.C18),
                    elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                ) {
                    Text(
                        text = "Cancel",
                        color = LightMode.C4,
                    )
                }
                Spacer(Modifier.weight(1f))
                // The right button, labelled positiveButtonText, calls onPositiveButtonClick.
                Button(
                    interactionSource = NoRippleInteractionSource(),
                    onClick = { onPositiveButtonClick.invoke() },
                    modifier = Modifier.wrapContentSize(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = LightMode.C20),
                    elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                ) {
                    Text(
                        text = positiveButtonText,
                        color = LightMode.C4,
                    )
                }
            }
        },
        modifier = Modifier.wrapContentSize(),
        dismissButton = {},
        title = {
            Column() {
                // The 272 dp square image is drawn only for a non-null painter. Otherwise the
                // title starts at the top.
                if (painter != null) {
                    Image(
                        painter = painter,
                        contentDescription = stringResource(id = R.string.str_null),
                        modifier = Modifier
                            .height(272.dp)
                            .width(272.dp)
                    )
                }
                Text(
                    modifier = Modifier
                        .fillMaxWidth(),
                    style = BeeFont.LF4,
                    text = title,
                    color = LightMode.C1,
                    textAlign = TextAlign.Center
                )
                // A 12 dp gap separates the centred title and the centred message.
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    modifier = Modifier
                        .fillMaxWidth(),
                    style = BeeFont.LF6,
                    text = message,
                    color = LightMode.C1,
                    textAlign = TextAlign.Center
                )
            }
        },
        text = {},
        shape = RoundedCornerShape(28.dp),
        containerColor = LightMode.C18
    )
}

/**
 * Passes no image, so the dialog shows only the cellular-use title and description and the Cancel
 * / go-to buttons.
 */
@Composable
fun CellularBackupNoticeDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // onDismiss goes in the slot wired to the left Cancel button and to dismissal, so tapping
    // outside counts as cancel; onConfirm fires only from the right button.
    ImageDialog(
        painter = null,
        title = stringResource(id = R.string.use_cellular_title),
        message = stringResource(id = R.string.use_cellular_description),
        positiveButtonText = stringResource(id = R.string.go_to),
        onCancelButtonClick = onDismiss,
        onPositiveButtonClick = onConfirm,
    )
}

/**
 * Shows the beta-program dialog for the given state. Because dismiss requests do nothing, the
 * caller must stop composing this dialog from confirmButtonClick or dismissDialogClick, or it stays on screen.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun BetaProgramDialog(
    dialogState: SettingBetaDialogState,
    confirmButtonClick: () -> Unit = {},
    dismissDialogClick: () -> Unit = {},
) {
    // The URL is not used as a click target on its own. It is passed to BetaVersionsDialog, which
    // puts it into the link annotation.
    val openUrl = "https://link.example/beta-program"
    val context = LocalContext.current
    // The explicit DialogProperties allow back and outside dismissals, but the empty handler turns
    // both into no-ops.
    Dialog(
        // Back press and outside clicks are ignored
        onDismissRequest = { },
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
    ) {
        // Picks the body from the state's subtype. HasBetaVersion offers join and cancel, and
        // NoBetaVersion offers only an OK that calls dismissDialogClick.
        when (dialogState) {
            is SettingBetaDialogState.HasBetaVersion -> BetaVersionsDialog(
                openUrl,
                confirmButtonClick,
                dismissDialogClick,
                context,
            )

            is SettingBetaDialogState.NoBetaVersion -> NoBetaVersionsDialog(dismissDialogClick)
        }
    }
}

/**
 * Beta-available body: a title, a statement followed by a link phrase, and Join / Cancel buttons.
 * The context is passed in so the link tap can open a URL without reading LocalContext again.
 */
@Composable
private fun BetaVersionsDialog(
    url: String,
    onJoin: () -> Unit,
    onCancel: () -> Unit,
    context: Context,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .beeDriveDialogBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.size(16.dp))
        Text(
            modifier = Modifier.padding(horizontal = 24.dp),
            text = stringResource(R.string.beta_version_is_available),
            color = LightMode.C1,
            style = BeeFont.LF3,
        )
        Spacer(modifier = Modifier.size(16.dp))
        val hyperText = stringResource(id = R.string.learn_more_for_new_features)
        // The link phrase is appended to the statement text and also passed separately with the
        // colour and URL, so getHyperLinkAnnotatedString can tell which part of the combined text
        // carries the link.
        val annotatedLinkString: AnnotatedString = getHyperLinkAnnotatedString(
            stringResource(id = R.string.beta_program_statement) + hyperText, LightMode.C2, hyperText, url,
        )

        ClickableText(
            modifier = Modifier.padding(
                horizontal = 24.dp,
                vertical = 8.dp,
            ),
            text = annotatedLinkString,
            style = BeeFont.LF8,
            onClick = { offset ->
                annotatedLinkString.getStringAnnotations(
                    tag = "hyper_link",
                    start = offset,
                    end = offset,
                ).firstOrNull()?.let {
                    // The annotation's item, expected to be the URL given to the builder, is
                    // opened through Utils.openUrl. Only annotations tagged "hyper_link" reach
                    // here, so the builder must use that same tag.
                    Utils.openUrl(context, it.item)
                }
            },
        )
        Spacer(modifier = Modifier.size(24.dp))
        BeeDriveDialogButtonsRow(
            text = stringResource(id = R.string.join_beta_program),
            onPrimaryClick = { onJoin() },
            secondaryText = stringResource(id = R.string.str_cancel),
            onSecondaryClick = { onCancel() },
        )
    }
}

/**
 * Beta-unavailable body: a single message and one OK button. The OK button calls onConfirm, which
 * BetaProgramDialog wires to dismissDialogClick.
 */
@Composable
private fun NoBetaVersionsDialog(onConfirm: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .beeDriveDialogBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.size(16.dp))
        Text(
            modifier = Modifier.padding(horizontal = 24.dp),
            text = stringResource(R.string.beta_version_is_not_available),
            color = LightMode.C1,
            style = BeeFont.LF7,
        )
        Spacer(modifier = Modifier.size(24.dp))
        BeeDriveDialogButtonsRow(
            text = stringResource(id = R.string.common_ok),
            onPrimaryClick = { onConfirm() },
        )
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BeeDriveBottomSheet(
    sheetState: ModalBottomSheetState,
    sheetContent: @Composable ColumnScope.() -> Unit,
) {
    // The layout is given empty main content, so it adds only the modal sheet layer. The
    // transparent sheet colour leaves the visible surface to the sheet content's own background,
    // such as beeDriveActionSheetBackground.
    androidx.compose.material.ModalBottomSheetLayout(
        sheetContent = sheetContent,
        sheetState = sheetState,
        sheetBackgroundColor = Color.Transparent,
        content = {},
    )
}

// Bottom sheet content with a title, a message, an optional "don't show again" checkbox and two buttons.
@Composable
fun BeeDriveBottomSheetContent(
    title: String,
    message: String,
    positiveButtonText: String,
    negativeButtonText: String,
    showDontShowAgain: Boolean = false,
    onPositiveButtonClick: (Boolean) -> Unit,
    onNegativeButtonClick: () -> Unit
) {
    // Starts unchecked each time this content enters composition. When showDontShowAgain is false
    // it can never change, so the positive callback then always gets false.
    var checked by remember { mutableStateOf(false) }

    // The background comes before the navigation-bar inset padding, so the rounded surface extends
    // under the navigation bar while the content is pushed above it.
    Column(
        modifier = Modifier
            .beeDriveActionSheetBackground()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .fillMaxWidth()
            .padding(start = 24.dp, top = 36.dp, end = 24.dp, bottom = 16.dp)
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = title,
                textAlign = TextAlign.Center,
                color = LightMode.C1,
                style = BeeFont.LF3
            )
        }
        Spacer(modifier = Modifier.height(24.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = message,
                textAlign = TextAlign.Center,
                color = LightMode.C1,
                style = BeeFont.LF6
            )
        }

        if (showDontShowAgain) {
            Spacer(modifier = Modifier.height(48.dp))

            Row(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable { checked = !checked },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(24.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Image(
                        painter = painterResource(
                            if (checked) {
                                R.drawable.bt_check_on
                            } else {
                                R.drawable.bt_check_all_off
                            }
                        ),
                        contentDescription = stringResource(id = R.string.str_null),
                        modifier = Modifier
                            .size(24.dp)
                            .align(Alignment.Center)
                    )
                }
                Text(
                    text = stringResource(id = R.string.dont_show_this_again),
                    modifier = Modifier.padding(start = 4.dp),
                    color = LightMode.C1,
                    style = BeeFont.LF6
                )
            }
        }

        Spacer(modifier = Modifier.height(72.dp))
        val appButtonColors = BackupStyles.appButtonColors
        androidx.compose.material3.Button(
            onClick = { onPositiveButtonClick(checked) },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            shape = RoundedCornerShape(10.dp),
            colors = appButtonColors
        ) {
            Text(
                text = positiveButtonText,
                color = LightMode.C4,
                style = BeeFont.LF7
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The transparent container leaves only the text, so this reads as a secondary action
        // under the coloured primary button.
        androidx.compose.material3.Button(
            onClick = onNegativeButtonClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            shape = RoundedCornerShape(10.dp),
            colors = androidx.compose.material3.ButtonDefaults.buttonColors(
                containerColor = Color.Transparent
            )
        ) {
            Text(
                text = negativeButtonText,
                color = LightMode.C1,
                style = BeeFont.LF7
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}

@Composable
private fun TitleDialogPreview() {
    initFont(LocalContext.current)
    BeeDriveMessageDialog(
            dialogState = BeeDriveDialogState(
                    show = true,
                    title = "This is a title."))
}

@Composable
@Preview
private fun MessageDialogPreview() {
    initFont(LocalContext.current)
    BeeDriveMessageDialog(
            dialogState = BeeDriveDialogState(
                    show = true,
                    message = "Hello world! This is a preview."))
}

@Composable
@Preview
private fun TitleMessageDialogPreview() {
    initFont(LocalContext.current)
    BeeDriveMessageDialog(
            dialogState = BeeDriveDialogState(
                    show = true,
                    title = "This is a title.",
                    message = "Hello world! This is a preview."))
}

@Composable
@Preview
private fun TitleMessageWithBoldStyleDialogPreview() {
    initFont(LocalContext.current)
    // Shows how bold markup in the message is rendered through the parse step in
    // BeeDriveMessageDialog.
    BeeDriveMessageDialog(
            dialogState = BeeDriveDialogState(
                    show = true,
                    title = "This is a title.",
                    message = "Hello world! This is a <b>preview</b> with bold style."))
}

@Composable
@Preview
private fun DismissButtonMessageDialogPreview() {
    initFont(LocalContext.current)
    BeeDriveMessageDialog(
            dialogState = BeeDriveDialogState(
                    show = true,
                    message = "Hello world! This is a preview."),
            dismissBtnText = "No")
}

@Composable
@Preview
private fun SelectItemDialogPreview() {
    initFont(LocalContext.current)
    // Both button labels are empty, so no button row is drawn. The two empty items only show the
    // LazyColumn placed in the custom-content slot.
    SelectItemDialog(
            BeeDriveDialogState(
                    show = true,
                    title = "This is a title.",
                    message = "Hello world! This is a preview."),
            {
                item { }
                item { }
            },
            positiveText = "",
            negativeText = "")
}

@Composable
@Preview
private fun NoButtonTitleDialogPreview() {
    initFont(LocalContext.current)
    // Empty confirm and dismiss labels turn off the whole buttons row, leaving the title and the
    // final 8 dp spacer.
    BeeDriveMessageDialog(
            dialogState = BeeDriveDialogState(
                    show = true,
                    title = "This is a title."),
            confirmBtnText = "",
            dismissBtnText = "")
}

@Composable
@Preview
fun ImageDialogPreview() {
    // A null painter skips the 272 dp image, so this previews the text-and-buttons layout only.
    ImageDialog(
            painter = null,
            title = "This is a title.",
            message = "Hello world! This is a preview.",
            positiveButtonText = "Go To",
            onCancelButtonClick = {},
            onPositiveButtonClick = {})
}

@Composable
fun CreateFolderDialog(
        dialogState: MutableState<Boolean>,
        onCreate: (String)->Unit = {} // receives the new folder name
) {
    // Delegated access, so reading shown reads dialogState.value and assigning it writes back to
    // the caller's state.
    var shown by dialogState
    if (!shown) return

    // Remembered after the early return, so it is dropped while the dialog is hidden. Each time it
    // opens again, the name starts empty.
    val name = remember { mutableStateOf("") } // start with empty name
    val focusRequester = remember { FocusRequester() }
    // Keyed on the state object, so the same lambda is reused across recompositions. Back press or
    // an outside tap sets the shared flag to false, and the next composition returns early.
    val onDismiss = remember(dialogState) { { shown = false } }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        )
    ) {
        // The same name state is passed in both name slots. What the field writes is exactly what
        // enables the create button and what onCreate receives.
        createFolderDialogContent(
            dialogVisible = dialogState,
            onCreate = onCreate,
            newFolderNameState = name,
            focusRequester = focusRequester,
            folderNameState = name
        )
    }
    // Called after the Dialog so the keyboard request follows the field's composition. The effect
    // is keyed on the remembered requester, so it runs once per opening.
    autoShowKeyboard(focusRequester)
}

@Composable
fun SelectItemDialog(
    dialogState: BeeDriveDialogState,
    content: LazyListScope.() -> Unit,
    positiveText: String = stringResource(R.string.common_ok),
    onPositiveClick: () -> Unit = {},
    negativeText: String? = null,
    onNegativeClick: () -> Unit = {},
    onDismiss: () -> Unit = {},
) {
    // Passes the arguments in order to BeeDriveMessageDialog, with the list as custom content.
    // onDismiss becomes the dialog's onDismissRequest, not the negative button's handler.
    BeeDriveMessageDialog(
        dialogState,
        {
            LazyColumn(content = content)
        },
        positiveText,
        onPositiveClick,
        negativeText,
        onNegativeClick,
        onDismiss,
    )
}

// Shows the soft keyboard one frame and a short delay after the requester is composed.
@Composable
fun autoShowKeyboard(focusRequester: FocusRequester) {
    // May be null when no keyboard controller is provided. show() is then skipped by the safe
    // call.
    val kc = LocalSoftwareKeyboardController.current
    LaunchedEffect(focusRequester) {
        // Waits one frame so the text field is laid out and has asked for focus, then waits
        // another 100 ms before raising the keyboard.
        awaitFrame()
        delay(100)
        kc?.show()
    }
}

/**
 * Create-folder body: a title, the name field, and Create / Cancel buttons. Both buttons hide the
 * dialog by writing false to dialogVisible.
 */
@Composable
private fun createFolderDialogContent(
    dialogVisible: MutableState<Boolean>,
    onCreate: (String) -> Unit,
    newFolderNameState: MutableState<String>,
    focusRequester: FocusRequester,
    folderNameState: MutableState<String>
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .beeDriveDialogBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = stringResource(id = R.string.remote_backup_create_new_folder_title),
            modifier = Modifier.padding(
                horizontal = 24.dp,
                vertical = 16.dp
            ),
            color = LightMode.C1,
            style = BeeFont.LF6
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            contentAlignment = Alignment.TopStart
        ) {
            InputTextField(newFolderNameState, focusRequester)
        }

        Spacer(modifier = Modifier.size(24.dp))

        // Read during composition, so each edit to the field recomposes here. The create button is
        // enabled only while the filtered name is non-empty.
        val confirmButtonEnabled = folderNameState.value.isNotEmpty()
        BeeDriveDialogButtonsRow(
            modifier = Modifier.padding(5.dp),
            enable = confirmButtonEnabled,
            text = stringResource(id = R.string.create_folder),
            onPrimaryClick = {
                setCreateFolderDialogVisible(dialogVisible, false)
                onCreate(createFolderDialogName(folderNameState))
            },
            secondaryText = stringResource(id = R.string.str_cancel),
            onSecondaryClick = {
                setCreateFolderDialogVisible(dialogVisible, false)
            }
        )
    }
}

@Composable
fun InputTextField(newFolderNameState: MutableState<String>, focusRequester: FocusRequester) {
    // Plain remembered flag (not a state), captured by the modifier callbacks
    var focused = remember {
        false
    }
    val invalidCharState = remember {
        mutableStateOf("")
    }

    OutlinedTextField(
        value = inputTextFieldValue(newFolderNameState),
        onValueChange = {
            if (it != inputTextFieldValue(newFolderNameState)) {
                setInputTextFieldValue(newFolderNameState, Utils.filterOutInvalidFileNameChar(it))
                setInvalidCharMessage(invalidCharState, Utils.findInvalidFileNameChar(it))
            }
        },
        modifier = Modifier
            .focusRequester(focusRequester)
            .onGloballyPositioned {
                // Requested at placement time, because requestFocus needs the focusRequester
                // modifier above to be attached to a placed node.
                if (!focused) focusRequester.requestFocus()
            }
            .onFocusChanged {
                // Once true, it stays true. A later loss of focus does not start the automatic
                // requests again.
                focused = focused || it.isFocused
            },
        textStyle = BeeFont.LF8,
        placeholder = { Text(text = "") },
        supportingText = {
            if (invalidCharMessage(invalidCharState).isNotEmpty()) {
                Text(
                    text = stringResource(
                        R.string.remote_backup_create_new_folder_invalid_characters,
                        invalidCharMessage(
                            invalidCharState
                        )
                    ),
                    color = LightMode.C24,
                    style = BeeFont.LF10
                )
            }
        },
        singleLine = true
    )
}

/**
 * Small accessors that read and write the passed MutableState. Writing through them recomposes
 * every reader of that state, such as the field and the create button's enabled check.
 */
private fun inputTextFieldValue(newFolderNameState: MutableState<String>): String =
    newFolderNameState.value

private fun invalidCharMessage(invalidCharState: MutableState<String>): String =
    invalidCharState.value

private fun setInputTextFieldValue(newFolderNameState: MutableState<String>, value: String) {
    newFolderNameState.value = value
}

private fun setInvalidCharMessage(invalidCharState: MutableState<String>, message: String) {
    invalidCharState.value = message
}

/**
 * Shared by Create and Cancel. Writing false makes CreateFolderDialog return early on the next
 * composition, which removes the Dialog and its remembered name.
 */
private fun setCreateFolderDialogVisible(dialogVisible: MutableState<Boolean>, visible: Boolean) {
    dialogVisible.value = visible
}

/**
 * Read at click time, so it returns the filtered text currently shown in the field.
 */
private fun createFolderDialogName(folderNameState: MutableState<String>): String =
    folderNameState.value
