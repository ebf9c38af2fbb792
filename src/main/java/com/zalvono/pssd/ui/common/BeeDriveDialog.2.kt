package com.zalvono.pssd.ui.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.util.StringUtil

/**
 * A styled Dialog used across the app.
 *
 * - Optional title and a scrollable message body.
 * - Optional custom Compose content rendered between the message and the buttons.
 * - Buttons row shown when the confirm or cancel text is not empty.
 */
@Composable
fun BeeDriveMessageDialog(
    state: BeeDriveDialogState,
    customContent: (@Composable BoxScope.() -> Unit)? = null,
    confirmText: String = stringResource(R.string.common_ok),
    onConfirm: () -> Unit = { },
    cancelText: String? = null,
    onCancel: () -> Unit = { },
    onDismiss: () -> Unit = { },
) {
    // When hidden, nothing is composed, so the Dialog leaves composition and its window closes.
    if (!state.isVisible) return

    // Back press and outside taps call onDismiss, not onCancel, so callers must hide the state
    // there too.
    Dialog(
        onDismissRequest = onDismiss,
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
            Spacer(modifier = Modifier.size(16.dp))

            // title
            if (state.title.isNotEmpty()) {
                Text(
                    modifier = Modifier.padding(horizontal = 24.dp),
                    text = state.title,
                    color = LightMode.C1,
                    style = BeeFont.LF3
                )
                Spacer(modifier = Modifier.size(16.dp))
            }

            // message
            if (state.message.isNotEmpty()) {
                // Weight with fill = false lets a long message shrink and scroll inside the space
                // left over, so the title and buttons stay on screen. Without it, a tall message
                // would push the buttons out of the dialog.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState())
                ) {
                    Text(
                        modifier = Modifier.padding(horizontal = 24.dp),
                        text = StringUtil.parseSimpleBoldHtmlTag(state.message),
                        color = LightMode.C1,
                        style = BeeFont.LF6
                    )
                }
                Spacer(modifier = Modifier.size(16.dp))
            }

            // custom content
            customContent?.let {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    it()
                }
                // This 8dp plus the 8dp before the buttons gives a 16dp gap, matching the other
                // sections.
                Spacer(modifier = Modifier.size(8.dp))
            }

            // buttons
            if (confirmText.isNotEmpty() || (cancelText?.isNotEmpty() == true)) {
                Spacer(modifier = Modifier.size(8.dp))

                BeeDriveDialogButtonsRow(
                    confirmText = confirmText,
                    onConfirm = onConfirm,
                    cancelText = cancelText,
                    onCancel = onCancel
                )
            }

            Spacer(modifier = Modifier.size(8.dp))
        }
    }
}
