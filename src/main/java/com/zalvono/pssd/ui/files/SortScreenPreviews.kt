/*
 * Renders Compose previews of the sort UI: a scrolling list of rule headers covering every listed
 * sorting type in both directions, plus the sort menu sheet and its bare content opened with the
 * default rule. Each preview calls initFont with the current context first, then builds the state
 * its composable needs locally.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.background
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview

import com.zalvono.pssd.initFont
import com.zalvono.pssd.model.SortingDirection
import com.zalvono.pssd.model.SortingRule
import com.zalvono.pssd.model.SortingType
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine

@Preview(showBackground = true, backgroundColor = 0xFFECEEF0)
@Composable
private fun SortRuleHeaderPreviews() {
    initFont(LocalContext.current)
    val types = listOf(
        SortingType.Name,
        SortingType.Mtime,
        SortingType.Type,
        SortingType.Size
    )
    val directions = listOf(
        SortingDirection.ASC,
        SortingDirection.DESC
    )
    LazyColumn(modifier = Modifier.background(color = LightMode.C18_0d7)) {
        item {
            PreviewHeader()
        }
        // Each type becomes one lazy item holding its ascending and descending headers followed by
        // a divider, so four types give four items with eight headers after the preview header
        // item.
        types.forEach { type ->
            item {
                directions.forEach { direction ->
                    SortRuleHeader(
                        state = SortRuleHeaderState(
                            sortingRule = SortingRule.generate(type, direction)
                        )
                    )
                }
                DividerLine()
            }
        }
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Preview
@Composable
private fun SortRuleBottomSheetContentPreview() {
    initFont(LocalContext.current)
    val rule = SortingRule.default
    val sheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Expanded)
    // The Shown state wraps a sheet state created expanded, so the content renders open; remember
    // keeps one holder across recompositions, typed as SortMenuSheetState so it can hold other
    // states.
    val menuState = remember { mutableStateOf<SortMenuSheetState>(SortMenuSheetState.Shown(sheetState, rule)) }
    SortMenuSheetContent(menuState, onSortEditingDone = { })
}

@OptIn(ExperimentalMaterialApi::class)
@Preview
@Composable
private fun SortRuleBottomSheetPreview() {
    initFont(LocalContext.current)
    val rule = SortingRule.default
    val sheetState = rememberModalBottomSheetState(ModalBottomSheetValue.Expanded)
    val menuState = remember { mutableStateOf<SortMenuSheetState>(SortMenuSheetState.Shown(sheetState, rule)) }
    // Same setup as the content preview, but wraps it in the full sheet.
    SortMenuSheet(menuState, onSortEditingDone = { })
}
