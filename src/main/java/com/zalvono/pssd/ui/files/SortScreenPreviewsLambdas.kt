/*
 * Builds one lazy-list item that draws the sort rule header, then a divider, a 3 dp spacer and
 * another divider.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.ui.backup.DividerLine

val previewSortHeaderItem: @Composable LazyItemScope.() -> Unit = {
    SortRuleHeader()
    DividerLine()
    Spacer(Modifier.height(3.dp))
    DividerLine()
}
