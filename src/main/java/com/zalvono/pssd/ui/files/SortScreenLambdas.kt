/*
 * Provides a done text label, in a theme color, as a lambda that can only be invoked within a
 * RowScope.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.LightMode

val doneLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.str_done),
        color = LightMode.C20,
    )
}
