/*
 * Keeps ready-made composable lambdas for a files screen: text labels for selecting and
 * deselecting all, a tinted more icon, and a white add icon for a floating button.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

/**
 * The RowScope receiver means this label can only be invoked inside a row scope.
 */
val selectAllLabel: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(id = R.string.select_all),
        color = LightMode.C20,
        style = BeeFont.LF6,
    )
}

val deselectAllLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(id = R.string.deselect_all),
        color = LightMode.C20,
        style = BeeFont.LF6,
    )
}

/**
 * Unlike the labels, this lambda has no receiver, so it fits any composable slot.
 */
val moreIcon: @Composable () -> Unit = {
    Image(
        painter = painterResource(id = R.drawable.bt_more),
        contentDescription = stringResource(id = R.string.str_null),
        colorFilter = ColorFilter.tint(LightMode.C8),
    )
}

/**
 * Only this icon fixes its size, at 20 dp, and passes a literal content description.
 */
val floatButtonIcon: @Composable RowScope.() -> Unit = {
    Image(
        painterResource(id = R.drawable.bt_add),
        "Float button",
        modifier = Modifier.size(20.dp),
        colorFilter = ColorFilter.tint(Color.White),
    )
}
