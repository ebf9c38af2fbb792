/*
 * Draws a 1 dp horizontal divider in LightMode.C11, passing any caller modifier through for
 * placement.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.ui.LightMode

@Composable
fun DividerLine(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier = modifier, thickness = 1.dp, color = LightMode.C11)
}
