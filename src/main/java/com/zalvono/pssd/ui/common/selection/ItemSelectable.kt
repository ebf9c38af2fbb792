/*
 * Declares selection operations on items of type T; group and scroll selection take index ranges.
 */
package com.zalvono.pssd.ui.common.selection

interface ItemSelectable<T> {
    fun setSelectionModeEnable(isEnable: Boolean)

    fun selectOrUnselectItem(item: T)

    fun selectAllItems()

    fun deselectAllItems()

    fun groupSelectItems(selectionRange: IntRange)

    fun scrollSelectItems(selectionRange: IntRange)
}
