/*
 * Keeps a stored composable that draws the info icon tinted with a theme color, so it can be
 * passed wherever a composable lambda is expected.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.LightMode

val fileMenuInfoIcon = @Composable {
    Image(
        painter = painterResource(id = R.drawable.ic_info),
        contentDescription = stringResource(id = R.string.str_null),
        colorFilter = ColorFilter.tint(LightMode.C7),
    )
}
