/*
 * Builds the wizard welcome screen in Compose and sends its two taps to WizardViewModel. WizardUI
 * layers its content in a full-screen Box: a top banner image, then a padded column, then a
 * settings icon button. The column holds the logo, a description and a full-width button. The main
 * button calls wizardBtnClick and the top-right icon calls settingBtnClick. WizardUIPreview builds
 * a WizardViewModel on a ConfigRepository from the current context, after first calling initFont
 * with that same context.
 */
@file:JvmName("WizardActivityKt")

package com.zalvono.pssd.ui.wizard

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zalvono.pssd.initFont
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.UIConstant
import com.zalvono.pssd.ui.theme.BeeTheme

@Composable
fun WizardUIPreview() {
    val ct = LocalContext.current
    // initFont receives the context before WizardUI is composed, and WizardUI styles its text with
    // BeeFont.
    initFont(ct)
    WizardUI(
        WizardViewModel(
            configRepository = ConfigRepository(ct)
        )
    )
}

/**
 * 嚮導主畫面
 */
@Composable
internal fun WizardUI(model: WizardViewModel) {
    BeeTheme(false, false) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = UIConstant.wizardBackgroundColor,
        ) {
            // Box stacks its children in declaration order, so the banner is at the bottom, the
            // column is over it, and the settings button is drawn last on top.
            Box(Modifier.fillMaxSize()) {
                // FillWidth scales the banner to the screen width and lets its height follow the
                // image's aspect ratio, anchored to the top edge.
                Image(
                    painterResource(R.drawable.wizard_01),
                    contentDescription = null,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.TopCenter)
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(start = 32.dp, end = 32.dp)
                ) {
                    Image(
                        painterResource(R.drawable.ic_bee_logo),
                        contentDescription = stringResource(R.string.str_null),
                        modifier = Modifier
                            .align(Alignment.Start)
                            .padding(top = 56.dp)
                    )
                    // The weighted spacer takes all leftover vertical space, pushing the
                    // description and button to the bottom of the column.
                    Spacer(modifier = Modifier.weight(1f))
                    Text(
                        text = stringResource(R.string.welcome_first_sight_description),
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = LightMode.C4,
                        textAlign = TextAlign.Center,
                        style = BeeFont.LF6
                    )
                    // The top padding separates the button from the description, and the 112dp
                    // bottom padding keeps it well above the screen's lower edge.
                    Button(
                        onClick = { model.wizardBtnClick() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .align(Alignment.CenterHorizontally)
                            .padding(top = 56.dp, bottom = 112.dp),
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = LightMode.C4
                        ),
                    ) {
                        Text(
                            modifier = Modifier.padding(top = 2.dp, bottom = 2.dp),
                            text = stringResource(R.string.custom_setup_title),
                            color = LightMode.primary,
                            style = BeeFont.BF2,
                        )
                    }
                }
                // Aligned to the top-right corner and then inset by 40dp from the top and 16dp
                // from the end.
                IconButton(
                    onClick = { model.settingBtnClick() },
                    modifier = Modifier
                        .wrapContentSize()
                        .align(Alignment.TopEnd)
                        .padding(top = 40.dp, end = 16.dp)
                ) {
                    // requiredSize keeps the icon at 24dp even if the parent passes tighter or
                    // looser constraints.
                    Image(
                        painterResource(R.drawable.btn_settings),
                        contentDescription = stringResource(R.string.str_null),
                        modifier = Modifier.requiredSize(24.dp)
                    )
                }
            }
        }
    }
}
