/*
 * Compose text buttons. BeeDriveTextButton chooses its label color from the enabled flag and
 * styles it with BeeFont.LF7. BeeDriveSelectionTextButton fixes both colors to LightMode.C9 and
 * lowers it to 40% alpha when disabled.
 */
package com.zalvono.pssd.ui.theme

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

@Composable
fun BeeDriveTextButton(
    enabled: Boolean = true,
    text: String,
    onClick: () -> Unit,
    enabledColor: Color,
    disabledColor: Color,
) {
    TextButton(
        onClick = onClick,
        enabled = enabled,
    ) {
        Text(
            text = text,
            color = if (enabled) enabledColor else disabledColor,
            style = BeeFont.LF7,
        )
    }
}

@Composable
fun BeeDriveSelectionTextButton(
    enabled: Boolean = true,
    text: String,
    onClick: () -> Unit,
) {
    BeeDriveTextButton(
        enabled = enabled,
        text = text,
        onClick = onClick,
        enabledColor = LightMode.C9,
        disabledColor = LightMode.C9.copy(alpha = 0.4f)
    )
}
