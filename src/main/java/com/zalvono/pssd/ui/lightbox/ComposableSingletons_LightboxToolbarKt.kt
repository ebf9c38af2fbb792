/*
 * Supplies fixed composable content for the lightbox toolbar: a tinted back icon, a stack icon and
 * a padded description text, each built from app resources and theme values. As object properties,
 * each lambda is created once and the same instance is reused.
 */
package com.zalvono.pssd.ui.lightbox

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

internal object ComposableSingletons_LightboxToolbarKt {
    /**
     * The back icon is tinted with LightMode.C18 and takes its description from a string resource.
     */
    internal val backIconContent: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.bt_back),
            contentDescription = stringResource(R.string.str_null),
            colorFilter = ColorFilter.tint(LightMode.C18),
        )
    }

    /**
     * With no tint and no description, the icon keeps its own colors and is treated as decorative.
     */
    internal val stackIconContent: @Composable () -> Unit = {
        Image(
            painter = painterResource(id = R.drawable.ic_stack),
            contentDescription = null,
        )
    }

    internal val mergedFormatDescriptionContent: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.merged_format_button_description),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = LightMode.C4,
            style = BeeFont.LF8
        )
    }
}
