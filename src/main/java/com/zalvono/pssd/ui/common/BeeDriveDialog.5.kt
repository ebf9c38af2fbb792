package com.zalvono.pssd.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.BackupStyles

// Bottom sheet content with a title, a message, an optional "don't show again" checkbox and two buttons.
@Composable
fun BeeDriveBottomSheetContent(
    title: String,
    message: String,
    positiveButtonText: String,
    negativeButtonText: String,
    showDontShowAgain: Boolean = false,
    onPositiveButtonClick: (Boolean) -> Unit,
    onNegativeButtonClick: () -> Unit
) {
    // Plain remember, not rememberSaveable, so the checkbox starts unchecked each time this
    // content enters composition and does not survive activity recreation.
    var checked by remember { mutableStateOf(false) }

    // Modifiers before windowInsetsPadding apply to the full size, so the sheet background also
    // covers the navigation-bar area. The fixed padding comes after the insets, so the 16dp bottom
    // margin sits above the navigation bar.
    Column(
        modifier = Modifier
            .beeDriveActionSheetBackground()
            .windowInsetsPadding(WindowInsets.navigationBars)
            .fillMaxWidth()
            .padding(start = 24.dp, top = 36.dp, end = 24.dp, bottom = 16.dp)
            .wrapContentHeight(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = title,
                textAlign = TextAlign.Center,
                color = LightMode.C1,
                style = BeeFont.LF3
            )
        }
        Spacer(modifier = Modifier.height(24.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top
        ) {
            Text(
                text = message,
                textAlign = TextAlign.Center,
                color = LightMode.C1,
                style = BeeFont.LF6
            )
        }

        // The 48dp gap exists only with the checkbox row. Without it, the message is followed
        // directly by the 72dp gap before the buttons.
        if (showDontShowAgain) {
            Spacer(modifier = Modifier.height(48.dp))

            // The whole row is clickable, so tapping either the icon or the label toggles the
            // state.
            Row(
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .clickable { checked = !checked },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(24.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    Image(
                        painter = painterResource(
                            if (checked) {
                                R.drawable.bt_check_on
                            } else {
                                R.drawable.bt_check_all_off
                            }
                        ),
                        contentDescription = stringResource(id = R.string.str_null),
                        modifier = Modifier
                            .size(24.dp)
                            .align(Alignment.Center)
                    )
                }
                Text(
                    text = stringResource(id = R.string.dont_show_this_again),
                    modifier = Modifier.padding(start = 4.dp),
                    color = LightMode.C1,
                    style = BeeFont.LF6
                )
            }
        }

        Spacer(modifier = Modifier.height(72.dp))
        val appButtonColors = BackupStyles.appButtonColors
        // Only the positive button reports the checkbox state. When showDontShowAgain is false
        // nothing can toggle checked, so the callback always receives false.
        Button(
            onClick = { onPositiveButtonClick(checked) },
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            shape = RoundedCornerShape(10.dp),
            colors = appButtonColors
        ) {
            Text(
                text = positiveButtonText,
                color = LightMode.C4,
                style = BeeFont.LF7
            )
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The negative action ignores the checkbox and takes no arguments. Its transparent
        // container leaves only the text visible, so LightMode.C1 is used for the label instead of
        // the positive button's LightMode.C4.
        Button(
            onClick = onNegativeButtonClick,
            modifier = Modifier
                .fillMaxWidth()
                .height(44.dp),
            shape = RoundedCornerShape(10.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Transparent
            )
        ) {
            Text(
                text = negativeButtonText,
                color = LightMode.C1,
                style = BeeFont.LF7
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}
