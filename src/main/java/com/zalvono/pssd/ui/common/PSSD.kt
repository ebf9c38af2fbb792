package com.zalvono.pssd.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

@Composable
fun TitleSubTitleBlockPreview() {
    val context = LocalContext.current
    initFont(context)

    val title = stringResource(R.string.backup_folder)
    val subtitle = "Test"
    TitleSubTitleBlock(title = title,
        subtitle = subtitle) {}
}


/**
 * Taps fire only when enabled and clickable are both true. With clickable false the title stays
 * fully opaque but ignores taps; with enabled false it is also dimmed to 30%.
 */
@Composable
fun TitleBlock(title: String,
               color: Color = LightMode.C1_0d7,
               values: PaddingValues = PaddingValues(vertical = 12.dp),
               enabled: Boolean = true,
               clickable: Boolean = true,
               onClick: () -> Unit = {}) {
    // The click handler and 48 dp minimum height sit on the outer Box, so the whole padded row is
    // the touch target, even for a short title.
    Box(modifier = Modifier
        .heightIn(min = 48.dp)
        .clickable(enabled = enabled && clickable, onClick = { onClick() }),
        contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier
                .padding(values)
                .fillMaxWidth()
                .alpha(if (enabled) 1.0f else 0.3f)
            ,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Text(text = title,
                color = color,
                style = BeeFont.LF6)
        }
    }
}
