/*
 * Shows a settings screen where the user chooses how photos are displayed, between an
 * original-format option and an original-plus-compatible option. The screen only reads
 * SettingsUiState and never changes it. Each option reports taps through its own callback, so the
 * caller must update the state for the checkmark to move. A description text follows the two
 * options.
 */
package com.zalvono.pssd.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.common.BeeTopBar
import com.zalvono.pssd.ui.common.SystemBarsPaddingSurface
import com.zalvono.pssd.ui.theme.CustomSystemBarsStyleTheme
import com.zalvono.pssd.util.StringUtil

@Composable
fun SettingPhotosDisplayScreen(
    uiState: SettingsUiState,
    onBackClick: () -> Unit = {},
    onOriginalClick: () -> Unit = {},
    onOriginalAndCompatibleClick: () -> Unit = {}
) {
    SystemBarsPaddingSurface(LightMode.C18) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            BeeTopBar(
                title = stringResource(id = R.string.photos_display),
                onBackClick = onBackClick
            )

            Spacer(modifier = Modifier.height(16.dp))

            // Both rows read the same Boolean. For example, when
            // isPhotosDisplayOriginalFormatChecked is false, this row is unchecked and the next
            // row is checked.
            Original(
                isChecked = uiState.isPhotosDisplayOriginalFormatChecked,
                onClick = onOriginalClick
            )

            // The two options are mutually exclusive
            OriginalAndCompatible(
                isChecked = !uiState.isPhotosDisplayOriginalFormatChecked,
                onClick = onOriginalAndCompatibleClick
            )

            Description()
        }
    }
}

/**
 * Draws one checkable row, then a divider inset 16 dp from the start edge. OriginalAndCompatible
 * repeats the same layout with its own label.
 */
@Composable
private fun Original(
    isChecked: Boolean,
    onClick: () -> Unit
) {
    SettingsCheckableItem(stringResource(id = R.string.photos_display_original), checked = isChecked, onClick = onClick)
    DividerLine(modifier = Modifier.padding(start = 16.dp))
}

@Composable
private fun OriginalAndCompatible(
    isChecked: Boolean,
    onClick: () -> Unit
) {
    SettingsCheckableItem(stringResource(id = R.string.photos_display_original_compatible), checked = isChecked, onClick = onClick)
    DividerLine(modifier = Modifier.padding(start = 16.dp))
}

@Composable
private fun Description() {
    // The resource text is shown only after StringUtil.parseSimpleBoldHtmlTag processes it, not as
    // the raw string.
    Text(
        text = StringUtil.parseSimpleBoldHtmlTag(stringResource(R.string.photos_display_description)),
        modifier = Modifier.padding(16.dp),
        color = LightMode.C2,
        style = BeeFont.LF8
    )
}

@Preview
@Composable
private fun SettingPhotosDisplayScreenPreview() {
    val context = LocalContext.current
    // initFont is called with the preview's context before the themed screen is composed.
    initFont(context)
    // remember keeps the flag across recompositions. It starts true and nothing in this preview
    // changes it.
    val isLightMode = remember {
        mutableStateOf(true)
    }
    CustomSystemBarsStyleTheme(isLightMode) {
        // The default SettingsUiState() decides which of the two options the preview shows as
        // checked.
        SettingPhotosDisplayScreen(SettingsUiState())
    }
}
