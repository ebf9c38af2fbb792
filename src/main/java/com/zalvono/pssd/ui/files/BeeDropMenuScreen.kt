/*
 * Shows a modal bottom sheet with a title, a divider and one clickable row per entry of
 * BeeDropMenuSheetItem.items. BeeDropMenuSheet wraps the content in BeeDriveBottomSheet and
 * intercepts each row tap, so the row itself only reports which item was chosen. The preview draws
 * the content alone, using the default no-op click handler.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.common.BeeDriveBottomSheet
import com.zalvono.pssd.ui.common.beeDriveActionSheetBackground
import com.zalvono.pssd.ui.common.closeModalBottomSheet

@Composable
fun BeeDropMenuSheet(bottomSheetState: ModalBottomSheetState, onItemClick: (BeeDropMenuSheetItem) -> Unit) {
    // rememberCoroutineScope ties the scope to this composable's lifetime in composition, so the
    // close request is not launched from a scope that outlives the sheet.
    val coroutineScope = rememberCoroutineScope()
    BeeDriveBottomSheet(bottomSheetState) {
        BeeDropMenuSheetContent { item ->
            closeModalBottomSheet(coroutineScope, bottomSheetState)
            onItemClick(item)
        }
    }
}

@Composable
private fun BeeDropMenuSheetContent(onItemClick: (BeeDropMenuSheetItem) -> Unit = {}) {
    // The navigation-bar inset padding keeps the last row from being drawn under the system
    // navigation bar.
    Column(
        modifier = Modifier.beeDriveActionSheetBackground().windowInsetsPadding(WindowInsets.navigationBars),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.size(12.dp))

        Text(
            stringResource(R.string.upload_sheet_title),
            modifier = Modifier.padding(17.dp),
            style = BeeFont.LF5,
            color = LightMode.C1
        )

        DividerLine()

        // Rows follow the order of BeeDropMenuSheetItem.items, so a new item object appears here
        // only once it is added to that list.
        BeeDropMenuSheetItem.items.forEach { item ->
            Item(item) { onItemClick(item) }
        }
    }
}

@Preview
@Composable
private fun BeeDropMenuSheetContentPreview() {
    initFont(LocalContext.current)
    BeeDropMenuSheetContent()
}

@Composable
private fun Item(item: BeeDropMenuSheetItem, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // The resolved label serves as both the icon's contentDescription and the visible text, so
        // accessibility services announce the same name that is shown.
        val name = stringResource(item.name)
        // A 56dp box with 16dp padding on each side leaves 24dp (56 − 2×16) for the icon itself.
        Image(
            painter = painterResource(item.icon),
            contentDescription = name,
            Modifier
                .size(56.dp)
                .padding(16.dp)
        )

        Text(name, Modifier.padding(vertical = 17.dp), style = BeeFont.LF6, color = LightMode.C1)
    }
}
