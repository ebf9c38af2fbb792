package com.zalvono.pssd.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.util.Utils

/**
 * Dialog body: title, the name field, then the cancel and confirm buttons.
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

        // The confirm button depends on folderNameState, not on newFolderNameState, which the text
        // field edits.
        val confirmButtonEnabled = folderNameState.value.isNotEmpty()
        // Confirm hides the dialog before passing the name to onCreate; cancel only hides it.
        BeeDriveDialogButtonsRow(
            modifier = Modifier.padding(5.dp),
            confirmButtonEnabled = confirmButtonEnabled,
            confirmButtonText = stringResource(id = R.string.create_folder),
            onClickConfirmButton = {
                setCreateFolderDialogVisible(dialogVisible, false)
                onCreate(createFolderDialogName(folderNameState))
            },
            cancelButtonText = stringResource(id = R.string.str_cancel),
            onClickCancelButton = {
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
                // The warning is computed from the raw input `it`, not from the filtered value
                // stored above.
                setInvalidCharMessage(invalidCharState, Utils.findInvalidFileNameChar(it))
            }
        },
        modifier = Modifier
            .focusRequester(focusRequester)
            .onGloballyPositioned {
                // Focus is requested after each layout until the field has been focused once, so
                // the field takes focus when the dialog opens but a later focus loss is not
                // overridden.
                if (!focused) focusRequester.requestFocus()
            }
            .onFocusChanged {
                // Sticky flag: once true it stays true, which ends the focus requests above.
                focused = focused || it.isFocused
            },
        textStyle = BeeFont.LF8,
        placeholder = { Text(text = "") },
        supportingText = {
            if (invalidCharMessage(invalidCharState).isNotEmpty()) {
                // Shown only while a warning is set; the stored characters fill the resource's
                // format argument.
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

private fun inputTextFieldValue(newFolderNameState: MutableState<String>): String =
    newFolderNameState.value

private fun invalidCharMessage(invalidCharState: MutableState<String>): String =
    invalidCharState.value
