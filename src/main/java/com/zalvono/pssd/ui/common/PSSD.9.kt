package com.zalvono.pssd.ui.common

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.files.NotificationPermissionDialogState
import com.zalvono.pssd.util.Utils
import kotlinx.coroutines.flow.distinctUntilChanged

// Dialog asking for the notification permission, with a "don't show again"
// checkbox and the OK and Settings buttons.
@Composable
fun NotificationPermissionDialog(
    dialogState: MutableState<NotificationPermissionDialogState>,
    msg: String = stringResource(id = R.string.permission_need_notification),
    isDontShowAgainCheckboxChecked: Boolean,
    setDoNotShowAgain: (Boolean) -> Unit = {}
) {
    val currentState = dialogState.value
    // When hidden nothing below is composed, so the remembered checkbox state and the sync effect
    // are dropped and start over the next time the dialog is shown.
    if (!currentState.isDialogShown) return
    val context: Context = LocalContext.current
    // Starts unchecked on every showing until the sync effect below copies in
    // isDontShowAgainCheckboxChecked.
    val dontShowAgain = remember { mutableStateOf(false) }
    // Dismissing closes the dialog without reporting the checkbox value; copy keeps the other
    // state fields.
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
                // Only OK passes the checkbox choice to setDoNotShowAgain.
                DialogPositiveButton(text = stringResource(id = R.string.common_ok), onClick = {
                    dialogState.value = currentState.copy(
                        isDialogShown = false
                    )
                    setDoNotShowAgain(dontShowAgain.value)
                })
                // Settings opens the permission screen and closes the dialog without reporting the
                // checkbox choice.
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
            // The effect restarts whenever the parameter changes, so each run copies the current
            // value once; toggling the checkbox in the dialog is kept until the parameter changes
            // again.
            snapshotFlow {
                isDontShowAgainCheckboxChecked
            }.distinctUntilChanged()
                .collect {
                    dontShowAgain.value = it
                }
        }
}
