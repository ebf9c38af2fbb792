package com.zalvono.pssd.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.TextButton
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.TopIconActionButton

// region Top bars
@Composable
fun SelectionModeTopBar(
    selectedCount: Int,
    enabled: Boolean = true,
    onCancelClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onUnselectAllClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .background(LightMode.C18)
    ) {
        // The menu's open state lives in this composable, so it is lost and closed whenever the
        // bar leaves composition.
        val isDropdownExpanded = remember { mutableStateOf(false) }
        //region Close button
        TopIconActionButton(
            resId = R.drawable.bt_close,
            contentDescription = stringResource(R.string.str_null),
            colorFilter = ColorFilter.tint(LightMode.C20),
            onClick = onCancelClick
        )
        //endregion
        // region Title
        Box(
            modifier = Modifier
                .weight(1f)
                .align(Alignment.CenterVertically)
        ) {
            // When disabled, the title still shows the count but tapping it never opens the menu.
            TextButton(onClick = {
                isDropdownExpanded.value = true
            }, enabled = enabled) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = when (selectedCount) {
                            // Zero selected shows the plain title; only counts of 2 or more pass
                            // the number, e.g. 3 formats selection_title_selected_items with 3.
                            0 -> stringResource(id = R.string.selection_title)
                            1 -> stringResource(id = R.string.selection_title_selected_item)
                            else -> stringResource(
                                id = R.string.selection_title_selected_items,
                                selectedCount
                            )
                        },
                        color = LightMode.C20,
                        style = BeeFont.LF6
                    )
                }
                // The expand arrow only appears when the title can open the menu, so a disabled
                // bar shows no menu hint.
                if (enabled) {
                    Icon(
                        painter = painterResource(id = R.drawable.bt_expand_s),
                        contentDescription = stringResource(id = R.string.str_null),
                        tint = LightMode.C20
                    )
                }
            }
            // Declared inside the title Box so the menu is anchored below the title.
            DropdownMenu(
                expanded = isDropdownExpanded.value,
                onDismissRequest = { isDropdownExpanded.value = false },
                modifier = Modifier
                    .background(LightMode.C17)
            ) {
                // Closing before the callback keeps the menu from staying open if the callback
                // recomposes or disables the bar.
                DropdownMenuItem(text = {
                    Text(
                        text = stringResource(id = R.string.str_select_all),
                        style = BeeFont.SF6,
                        color = LightMode.C20
                    )
                }, onClick = {
                    isDropdownExpanded.value = false
                    onSelectAllClick()
                })
                DropdownMenuItem(text = {
                    Text(
                        text = stringResource(id = R.string.str_unselect_all),
                        style = BeeFont.SF6,
                        color = LightMode.C20
                    )
                }, onClick = {
                    isDropdownExpanded.value = false
                    onUnselectAllClick()
                })
            }
        }
    }
}

//endregion
