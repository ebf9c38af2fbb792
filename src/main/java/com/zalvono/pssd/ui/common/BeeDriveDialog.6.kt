package com.zalvono.pssd.ui.common

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalvono.pssd.initFont

@Composable
private fun TitleDialogPreview() {
    // Runs before the dialog is composed so that the font setup is already in place for its text.
    initFont(LocalContext.current)
    BeeDriveMessageDialog(
            messageDialog = BeeDriveDialogState(
                    initialShowDialog = true,
                    initialTitle = "This is a title."))
}

@Composable
@Preview
private fun MessageDialogPreview() {
    initFont(LocalContext.current)
    BeeDriveMessageDialog(
            messageDialog = BeeDriveDialogState(
                    initialShowDialog = true,
                    initialMessage = "Hello world! This is a preview."))
}

@Composable
@Preview
private fun TitleMessageDialogPreview() {
    initFont(LocalContext.current)
    BeeDriveMessageDialog(
            messageDialog = BeeDriveDialogState(
                    initialShowDialog = true,
                    initialTitle = "This is a title.",
                    initialMessage = "Hello world! This is a preview."))
}

@Composable
@Preview
private fun TitleMessageWithBoldStyleDialogPreview() {
    initFont(LocalContext.current)
    BeeDriveMessageDialog(
            messageDialog = BeeDriveDialogState(
                    initialShowDialog = true,
                    initialTitle = "This is a title.",
                    initialMessage = "Hello world! This is a <b>preview</b> with bold style."))
}

@Composable
@Preview
private fun DismissButtonMessageDialogPreview() {
    initFont(LocalContext.current)
    BeeDriveMessageDialog(
            messageDialog = BeeDriveDialogState(
                    initialShowDialog = true,
                    initialMessage = "Hello world! This is a preview."),
            dismissButtonText = "No")
}

@Composable
@Preview
private fun SelectItemDialogPreview() {
    initFont(LocalContext.current)
    SelectItemDialog(
            BeeDriveDialogState(
                    initialShowDialog = true,
                    initialTitle = "This is a title.",
                    initialMessage = "Hello world! This is a preview."),
            {
                // Two empty items give the list something to lay out in the preview.
                item { }
                item { }
            },
            positiveButtonText = "",
            negativeButtonText = "")
}

@Composable
@Preview
private fun NoButtonTitleDialogPreview() {
    initFont(LocalContext.current)
    BeeDriveMessageDialog(
            messageDialog = BeeDriveDialogState(
                    initialShowDialog = true,
                    initialTitle = "This is a title."),
            positiveButtonText = "",
            dismissButtonText = "")
}

@Composable
@Preview
fun ImageDialogPreview() {
    ImageDialog(
            painter = null,
            title = "This is a title.",
            message = "Hello world! This is a preview.",
            positiveButtonText = "Go To",
            onPosotiveButtonClick = {},
            onNegativeButtonClick = {})
}

@Composable
fun CreateFolderDialog(
        dialogState: MutableState<Boolean>,
        onCreate: (String)->Unit = {} // receives the new folder name
) {
    // Reads and writes dialogState.value, so setting shown to false hides the dialog on the next
    // recomposition.
    var shown by dialogState
    // Returning before any remember call drops the name and focus state while hidden, so each
    // opening starts again with an empty name.
    if (!shown) return

    val name = remember { mutableStateOf("") } // start with empty name
    val focusRequester = remember { FocusRequester() }
    // Keyed on dialogState so that a different state object gets a new lambda, instead of one that
    // still closes the old dialog.
    val onDismiss = remember(dialogState) { { shown = false } }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        )
    ) {
        createFolderDialogContent(
            name = name,
            dialogState = dialogState,
            onCreate = onCreate,
            focusRequester = focusRequester
        )
    }
    // Uses the same requester that was handed to the dialog content, and only runs while the
    // dialog is shown.
    autoShowKeyboard(focusRequester)
}
