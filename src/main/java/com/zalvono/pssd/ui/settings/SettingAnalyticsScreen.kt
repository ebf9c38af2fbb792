/*
 * Renders an analytics-consent settings page: a title, a description with a tappable privacy link,
 * and a checkbox that mirrors uiState.isAnalyticsOpened. A checkbox tap is passed to the caller
 * through onAnalyticsChange. When analytics was on before the tap, the screen also raises a
 * message dialog. The dialog's visibility lives in local remembered state, and its confirm button
 * clears it.
 */
package com.zalvono.pssd.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import com.zalvono.pssd.ui.common.BeeDriveDialogState
import com.zalvono.pssd.ui.common.BeeDriveMessageDialog
import com.zalvono.pssd.ui.common.BeeTopBar
import com.zalvono.pssd.ui.common.SystemBarsPaddingSurface
import com.zalvono.pssd.ui.common.getHyperLinkAnnotatedString
import com.zalvono.pssd.ui.theme.CustomSystemBarsStyleTheme
import com.zalvono.pssd.util.Utils
import com.zalvono.sylibx.gdprhelper.GDPRStrings

@Composable
fun SettingAnalyticsScreen(
  uiState: SettingsUiState,
  onBackClick: () -> Unit = {},
  onAnalyticsChange: () -> Unit = {},
) {
  val context = LocalContext.current
  val disableEffectMessage = stringResource(R.string.lib_gdpr_disable_effect_next_launch)
  // The lambda runs only at first composition, so the message text is fixed then and the state
  // survives recompositions.
  val dialogState = remember {
    mutableStateOf(
      BeeDriveDialogState(
        show = false,
        message = disableEffectMessage,
      )
    )
  }
  SystemBarsPaddingSurface(LightMode.C18) {
    Column {
      BeeTopBar(stringResource(R.string.lib_gdpr_udc_page_title), onBackClick = onBackClick)
      Spacer(Modifier.height(16.dp))

      val appName = context.getString(R.string.app_name)
      val optionTitle = GDPRStrings.getUdcOptionTitle(context, appName)
      Text(
        text = optionTitle,
        modifier = Modifier.padding(horizontal = 16.dp),
        color = LightMode.C1,
        style = BeeFont.LF6,
      )

      Row(verticalAlignment = Alignment.CenterVertically) {
        val privacyLink = stringResource(R.string.lib_gdpr_privacy_link)
        val optionDescText = stringResource(
          R.string.lib_gdpr_udc_option_desc,
          stringResource(R.string.firebase_display_name),
          privacyLink,
        )
        // The click handler below finds the link by the "hyper_link" tag, so the span must carry
        // that tag and cover privacyLink inside the description.
        val hyperLinkAnnotatedString = getHyperLinkAnnotatedString(
          string = optionDescText,
          color = LightMode.C2,
          targetString = privacyLink,
          url = stringResource(R.string.privacy_url_global),
        )

        ClickableText(
          text = hyperLinkAnnotatedString,
          modifier = Modifier
            .padding(start = 16.dp)
            .weight(1f),
          style = BeeFont.LF8,
          onClick = { offset ->
            hyperLinkAnnotatedString.getStringAnnotations(
              tag = "hyper_link",
              start = offset,
              end = offset,
            ).firstOrNull()?.let {
              // The annotation's item is the URL attached to the link span.
              Utils.openUrl(context, it.item)
            }
          },
        )

        Checkbox(
          checked = uiState.isAnalyticsOpened,
          onCheckedChange = {
            // Intercept the value change event.
            if (uiState.isAnalyticsOpened) {
              dialogState.value = dialogState.value.copy(show = true)
            }
            onAnalyticsChange()
          },
          modifier = Modifier.padding(horizontal = 8.dp),
        )
      }
    }

    // Confirming only hides the dialog. It does not undo the change already sent through
    // onAnalyticsChange.
    BeeDriveMessageDialog(
      dialogState = dialogState.value,
      onConfirmClick = {
        dialogState.value = dialogState.value.copy(show = false)
      },
    )
  }
}

@Preview
@Composable
private fun SettingsScreenPreview() {
  val context = LocalContext.current
  initFont(context)

  // The preview uses dark theme and a default SettingsUiState.
  val isDarkTheme = remember { mutableStateOf(true) }
  CustomSystemBarsStyleTheme(isDarkTheme) {
    SettingAnalyticsScreen(
      uiState = SettingsUiState(),
    )
  }
}
