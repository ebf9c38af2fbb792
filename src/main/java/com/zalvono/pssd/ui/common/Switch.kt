/*
 * Draws a full-width row with a text label and a Material switch. SwitchBlock keeps its own
 * checked state, set once from initiallyChecked. RecoverableSwitchBlock instead takes a
 * caller-owned MutableState, so the caller can read or restore the value. On each toggle the state
 * is written first and then onCheckedChange is called.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.theme.SwitchTheme

@Composable
fun SwitchBlock(
        modifier: Modifier,
        text: String,
        initiallyChecked: Boolean = false,
        fixedHeight: Boolean = false,
        enabled: Boolean = true,
        onCheckedChange: (Boolean) -> Unit
) {
    // remember has no keys, so later changes to initiallyChecked are ignored after the first
    // composition.
    val checkedMutableState = remember { mutableStateOf(initiallyChecked) }
    RecoverableSwitchBlock(
        modifier = modifier,
        text = text,
        switchState = checkedMutableState,
        fixedHeight = fixedHeight,
        enabled = enabled,
        onCheckedChange = onCheckedChange
    )
}

@Composable
fun RecoverableSwitchBlock(
        modifier: Modifier,
        text: String,
        switchState: MutableState<Boolean>,
        fixedHeight: Boolean = false,
        enabled: Boolean = true,
        onCheckedChange: (Boolean) -> Unit
) {
    Row(
            modifier = modifier
                .heightIn(min = if (fixedHeight) 70.dp else 48.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
    ) {
        // weight(1f) gives the label all the width the switch leaves. When disabled, only the
        // label fades to 0.3 alpha; the switch gets just its enabled flag.
        Column(
                modifier = Modifier
                    .align(Alignment.CenterVertically)
                    .weight(1f)
                    .alpha(if (enabled) 1f else 0.3f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
            Text(text, color = LightMode.C1_0d7, style = BeeFont.LF6)
        }
        Switch(
                checked = switchState.value,
                modifier = Modifier.align(Alignment.CenterVertically),
                enabled = enabled,
                colors = SwitchTheme.colors(),
                onCheckedChange = {
                    switchState.value = it
                    onCheckedChange(it)
                })
    }
}
