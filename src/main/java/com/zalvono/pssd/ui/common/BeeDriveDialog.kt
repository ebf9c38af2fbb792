package com.zalvono.pssd.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.theme.BeeDriveTextButton

@Composable
fun BeeDriveDialogTextButton(
    enabled: Boolean = true,
    text: String,
    onClick: () -> Unit
) {
    BeeDriveTextButton(
        enabled = enabled,
        txt = text,
        onConfirm = onClick,
        clickColor = LightMode.C20,
        disableColor = LightMode.C11
    )
}

@Composable
fun BeeDriveDialogButtonsRow(
    modifier: Modifier = Modifier,
    enable: Boolean = true,
    txt: String = stringResource(R.string.common_ok),
    onConfirm: () -> Unit = {},
    dismissenable: Boolean = true,
    dismisstxt: String? = null,
    onDismiss: () -> Unit = {},
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // The dismiss button is shown only when it has a label
        dismisstxt?.takeIf { it.isNotEmpty() }?.let {
            BeeDriveDialogTextButton(enabled = dismissenable, text = it, onClick = onDismiss)
            // The 5dp gap exists only when the dismiss button is shown.
            Spacer(Modifier.size(5.dp))
        }
        BeeDriveDialogTextButton(enabled = enable, text = txt, onClick = onConfirm)
        // Trailing 16dp keeps the confirm button off the dialog's right edge.
        Spacer(Modifier.size(16.dp))
    }
}

internal fun Modifier.beeDriveDialogBackground(): Modifier =
    then(background(LightMode.C18, RoundedCornerShape(8.dp)))

/**
 * Only the top corners are rounded, so the sheet sits flush against the bottom edge.
 */
internal fun Modifier.beeDriveActionSheetBackground(): Modifier =
    then(background(LightMode.C18, RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp)))

/**
 * @param title Title held by the dialog state.
 * @param subtitle Subtitle held by the dialog state.
 * @return the remembered [BeeDriveDialogState]
 */
@Composable
fun rememberBeeDriveDialogState(
    title: String = "",
    subtitle: String = ""
): BeeDriveDialogState {
    // Kept outside the keyed remember so visibility survives title or subtitle changes.
    val isShow: MutableState<Boolean> = remember { mutableStateOf(false) }
    // Keyed on isShow.value, so each visibility flip builds a new state object holding the current
    // flag, and callers see the change through a new instance.
    return remember(title, subtitle, isShow.value) {
        BeeDriveDialogState(
            isShow = isShow.value,
            title = title,
            subtitle = subtitle,
            onIsShowChange = { isShow.value = it }
        )
    }
}
