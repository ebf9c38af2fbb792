/*
 * Builds the rows of a Compose settings screen: a section subtitle, a plain clickable row and a
 * row with a check image. Both row kinds draw their text through the private SettingsItemText, so
 * they share the same spacing and styles. The caller owns the checked state and must change it
 * inside onClick, because the row only displays the value it is given.
 */
package com.zalvono.pssd.ui.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

@Composable
fun SettingsSubtitleItem(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 4.dp),
        color = LightMode.C20,
        style = BeeFont.LF9
    )
}

/**
 * This is an extension on ColumnScope, so it can only be called inside a Column, and each public
 * row wraps it in one.
 */
@Composable
private fun ColumnScope.SettingsItemText(text: String, subtitle: String? = null) {
    Spacer(modifier = Modifier.size(12.dp))
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp),
        style = BeeFont.LF6,
        color = LightMode.C1
    )
    // A null subtitle draws no second Text, so the row shows just the title between two 12dp
    // spacers, which adds 24dp of vertical space.
    subtitle?.let {
        Text(
            it,
            modifier = Modifier.padding(horizontal = 16.dp),
            style = BeeFont.LF8,
            color = LightMode.C2
        )
    }
    Spacer(modifier = Modifier.size(12.dp))
}

@Composable
fun SettingsItem(text: String, subtitle: String? = null, onClick: () -> Unit = {}) {
    // fillMaxWidth makes the whole row width react to a tap, not just the text.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsItemText(text, subtitle)
    }
}

@Composable
fun SettingsCheckableItem(
    text: String,
    subtitle: String? = null,
    checked: Boolean = false,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier.clickable { onClick() },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text every bit of width the row has left after the 24dp image and
        // the 12dp trailing spacer.
        Column(
            modifier = Modifier
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            SettingsItemText(text, subtitle)
        }
        // The image is bt_radio_on when checked is true and bt_check_all_off otherwise, and it has
        // a null content description.
        val resId = if (checked) {
            R.drawable.bt_radio_on
        } else {
            R.drawable.bt_check_all_off
        }
        Image(
            painter = painterResource(id = resId),
            contentDescription = null,
            modifier = Modifier.size(24.dp)
        )
        Spacer(modifier = Modifier.size(12.dp))
    }
}
