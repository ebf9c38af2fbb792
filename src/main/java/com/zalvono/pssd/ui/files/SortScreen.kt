/*
 * Builds the sort options for a file list: a tappable header row showing the current rule, and a
 * modal bottom sheet where the user picks a sorting direction and a sorting type. SortMenuSheet
 * places SortMenuSheetContent inside BeeDriveBottomSheet, driven by the bottomSheetState held in a
 * shared MutableState<SortMenuSheetState>. openSortMenu and closeSortMenu swap that value between
 * Shown and Dismissed, keeping the same bottomSheetState, then animate it from a coroutine. While
 * Shown, tapping a row only updates directionState or typeState. The combined SortingRule reaches
 * the caller only when Done is pressed.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetValue
import androidx.compose.material.rememberModalBottomSheetState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.model.SortingDirection
import com.zalvono.pssd.model.SortingRule
import com.zalvono.pssd.model.SortingType
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.common.BeeDriveBottomSheet
import com.zalvono.pssd.ui.common.beeDriveActionSheetBackground
import com.zalvono.pssd.ui.theme.NoRippleInteractionSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The whole padded row is the click target, so a tap on the title or the icon calls onClick; the
 * icon is drawn after the title text.
 */
@Composable
fun SortRuleHeader(
    modifier: Modifier = Modifier.height(28.dp),
    state: SortRuleHeaderState = SortRuleHeaderState(),
    onClick: () -> Unit = {},
) {
    Row(
        modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(state.title))
        Image(
            painterResource(state.icon), stringResource(R.string.str_null),
            modifier = Modifier.size(24.dp)
        )
    }
}

/**
 * The 12dp Spacer sits above the row and adds to the 56dp row height.
 */
@Composable
private fun SortMenuSheetHeader(onClick: () -> Unit) {
    Spacer(Modifier.size(12.dp))
    Row(Modifier.height(56.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the title take all spare width, which pushes the Done button to the end of
        // the row.
        Box(Modifier.weight(1f)) {
            Text(stringResource(R.string.title_sort_by),
                Modifier.padding(
                    horizontal = 16.dp,
                    vertical = 13.dp
                ))
        }
        Spacer(Modifier.size(12.dp))
        TextButton(
            onClick,
            interactionSource = NoRippleInteractionSource(),
        ) {
            Text(stringResource(R.string.done), color = LightMode.primary)
        }
    }
}

/**
 * Draws one selectable option as an icon, a title that takes the remaining width, and a trailing
 * check slot.
 */
@Composable
private fun SortMenuSheetItem(
    icon: Int,
    title: String,
    checked: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(painterResource(icon), stringResource(R.string.str_null), modifier = Modifier.size(24.dp))
        Spacer(Modifier.size(16.dp))
        Text(
            title,
            Modifier.weight(1f),
            color = LightMode.C1, style = BeeFont.LF6
        )
        Spacer(Modifier.size(16.dp))
        // An unchecked row still draws a 24dp transparent image, so checked and unchecked rows
        // give the title the same width.
        val resource =
            if (checked) {
                painterResource(id = R.drawable.ic_checked)
            } else {
                ColorPainter(Color.Transparent)
            }
        Image(
            painter = resource,
            contentDescription = stringResource(id = R.string.str_null),
            modifier = Modifier.size(24.dp)
        )
    }
}

/**
 * A tap reports this row's own direction rather than toggling, so tapping the row that is already
 * checked passes the same value again.
 */
@Composable
private fun SortMenuSheetItemDirection(
    state: DirectionState,
    onDirectionChange: (SortingDirection) -> Unit
) {
    val title = stringResource(state.title)
    SortMenuSheetItem(
        icon = state.icon,
        title = title,
        checked = state.isChecked,
        onClick = { onDirectionChange(state.direction) }
    )
}

@Composable
private fun SortMenuSheetItemType(
    state: TypeState,
    onTypeChange: (SortingType) -> Unit
) {
    val title = stringResource(state.title)
    SortMenuSheetItem(
        icon = state.icon,
        title = title,
        checked = state.isChecked,
        onClick = { onTypeChange(state.type) }
    )
}

/**
 * The list order is the on-screen order: ASC then DESC, and Name, Mtime, Type, Size. Every entry
 * receives the current selection so it can be built against it.
 */
fun convertSortingRuleToSortMenuState(dir: SortingDirection, type: SortingType): SortMenuState {
    val directionStateList = arrayListOf(
        DirectionState.from(SortingDirection.ASC, dir),
        DirectionState.from(SortingDirection.DESC, dir)
    )

    val typeStateList = arrayListOf(
        TypeState.from(SortingType.Name, type),
        TypeState.from(SortingType.Mtime, type),
        TypeState.from(SortingType.Type, type),
        TypeState.from(SortingType.Size, type)
    )

    return SortMenuState(directionStateList, typeStateList)
}

@Composable
fun SortMenuSheetContent(
    sortMenuSheetState: MutableState<SortMenuSheetState>,
    directionState: MutableState<SortingDirection> = remember {
        mutableStateOf(SortingDirection.ASC)
    },
    typeState: MutableState<SortingType> = remember {
        mutableStateOf(SortingType.Name)
    },
    onSortEditingDone: (SortingRule) -> Unit,
    onDirectionChange: (SortingDirection) -> Unit = { directionState.value = it },
    onTypeChange: (SortingType) -> Unit = { typeState.value = it }
) {
    val coroutineScope = rememberCoroutineScope()

    // Only the Shown state draws the menu; any other state draws an empty Text instead.
    when (sortMenuSheetState.value) {
        is SortMenuSheetState.Shown -> {
            // The list states are rebuilt from the live directionState and typeState on every
            // recomposition, so check marks always follow the latest tap and nothing else has to
            // be kept in sync.
            val sortMenuState = convertSortingRuleToSortMenuState(directionState.value, typeState.value)
            val directionStateList = sortMenuState.directionStateList
            val typeStateList = sortMenuState.typeStateList

            Column(
                Modifier
                    .beeDriveActionSheetBackground()
                    .windowInsetsPadding(WindowInsets.navigationBars)
            ) {
                // Header
                SortMenuSheetHeader(onClick = {
                    // Callback
                    val rule = SortingRule.generate(typeState.value, directionState.value)
                    onSortEditingDone(rule)

                    // Close menu
                    closeSortMenu(coroutineScope, sortMenuSheetState)
                })

                // Separates the header from the direction group; the second divider separates
                // directions from types.
                DividerLine()

                // Dir
                directionStateList.forEach {
                    SortMenuSheetItemDirection(it, onDirectionChange)
                }

                DividerLine()

                // Type
                typeStateList.forEach {
                    SortMenuSheetItemType(it, onTypeChange)
                }
            }
        }

        else -> {
            Text("")
        }
    }
}

/**
 * The starting direction and type are read from rule only the first time these remembered states
 * are created. Because remember has no key here, a new rule passed later does not reset a
 * selection already held.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun SortMenuSheet(
    sortMenuSheetState: MutableState<SortMenuSheetState>,
    rule: SortingRule = SortingRule.default,
    directionState: MutableState<SortingDirection> = remember {
        mutableStateOf(rule.dir)
    },
    typeState: MutableState<SortingType> = remember {
        mutableStateOf(rule.type)
    },
    onSortEditingDone: (SortingRule) -> Unit,
    onDirectionChange: (SortingDirection) -> Unit = { directionState.value = it },
    onTypeChange: (SortingType) -> Unit = { typeState.value = it }
) {
    val coroutineScope = rememberCoroutineScope()

    // The sheet is bound to the bottomSheetState carried by the shared state value, so
    // openSortMenu and closeSortMenu animate this same sheet.
    val bottomSheetState = sortMenuSheetState.value.bottomSheetState
    rememberModalBottomSheetState(initialValue = ModalBottomSheetValue.Hidden, skipHalfExpanded = true)

    BeeDriveBottomSheet(bottomSheetState, sheetContent = {
        SortMenuSheetContent(sortMenuSheetState, directionState, typeState, onSortEditingDone, onDirectionChange, onTypeChange)
    })
}

/**
 * Runs in the given scope because show() suspends while the sheet animates. The value is set to
 * Shown first, so the menu content is composed before the sheet becomes visible. The existing
 * bottomSheetState is carried into the new value, so the sheet that SortMenuSheet is bound to is
 * the one shown.
 */
@OptIn(ExperimentalMaterialApi::class)
fun openSortMenu(
    coroutineScope: CoroutineScope,
    sortMenuSheetState: MutableState<SortMenuSheetState>,
    sortingRule: SortingRule
) {
    coroutineScope.launch {
        val prevBottomSheetState = sortMenuSheetState.value.bottomSheetState
        sortMenuSheetState.value =
            SortMenuSheetState.Shown(prevBottomSheetState, sortingRule)
        prevBottomSheetState.show()
    }
}

/**
 * The value switches to Dismissed before hide() runs. As a result, the content turns into the
 * empty Text while the sheet is still animating out. The same bottomSheetState is kept, so a later
 * openSortMenu reuses it.
 */
@OptIn(ExperimentalMaterialApi::class)
fun closeSortMenu(
    coroutineScope: CoroutineScope,
    sortMenuSheetState: MutableState<SortMenuSheetState>
) {
    coroutineScope.launch {
        val prevBottomSheetState = sortMenuSheetState.value.bottomSheetState
        sortMenuSheetState.value =
            SortMenuSheetState.Dismissed(prevBottomSheetState)
        prevBottomSheetState.hide()
    }
}
