package com.zalvono.pssd.ui.common

import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import kotlinx.coroutines.android.awaitFrame
import kotlinx.coroutines.delay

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
    BeeDriveMessageDialog(
        dialogState,
        {
            // The caller's item builder forms the whole dialog body.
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
    val kc = LocalSoftwareKeyboardController.current
    // Keyed on the requester, so this reruns only when a different requester is passed, not on
    // every recomposition.
    LaunchedEffect(focusRequester) {
        awaitFrame()
        delay(100)
        // Does nothing without a keyboard controller. Focus is never requested here, so the caller
        // must do that.
        kc?.show()
    }
}
