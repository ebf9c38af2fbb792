/*
 * Tracks selection in two parallel forms: selectedList holds the chosen items and selections holds
 * one flag per list index. Each operation copies both lists, edits the copies and returns a new
 * state, while still reading membership from the old flags. scrollSelectItems also remembers the
 * last range it applied, so a drag that shrinks can unselect what it left behind.
 * clearPreviousScrollSelectSelectionRange resets that memory between drags.
 */
package com.zalvono.pssd.ui.common.selection

/**
 * Immutable selection state; every change returns a new copy.
 */
data class SelectionState<T>(
    val isSelectionMode: Boolean,
    val selectedList: List<T>,
    val selections: List<Boolean>,
    val previousScrollSelectSelectionRange: IntRange,
) {

    /**
     * Indices beyond the flag list read as unselected instead of throwing.
     */
    fun isSelected(index: Int) = selections.getOrElse(index) { false }

    fun setNeweSelections(selections: List<Boolean>) = copy(selections = selections)

    /**
     * Leaving selection mode clears the item list and every flag; entering it keeps whatever was
     * already there.
     */
    fun setSelectionModeEnable(isEnable: Boolean): SelectionState<T> {
        return copy(
            isSelectionMode = isEnable,
            selectedList = if (isEnable) selectedList else emptyList(),
            selections = if (isEnable) selections else selections.map { false }
        )
    }

    fun selectOrUnselectItem(
        items: List<T>,
        item: T,
        maxSelectCount: Int = Int.MAX_VALUE,
        onCompare: (T, T) -> Boolean,
    ): SelectionState<T> {
        val newSelectedList = ArrayList(selectedList)
        val newSelections = ArrayList(selections)

        // Only the first index whose element matches through onCompare is toggled, and an item is
        // added only while the list is below maxSelectCount.
        for ((index, pwd) in items.withIndex()) {
            if (onCompare(pwd, item)) {
                if (isSelected(index)) {
                    newSelectedList.remove(item)
                    newSelections.setValue(index, false)
                } else if (newSelectedList.size < maxSelectCount) {
                    newSelectedList.add(item)
                    newSelections.setValue(index, true)
                }
                break
            }
        }

        return copy(selectedList = newSelectedList, selections = newSelections)
    }

    fun selectAllItems(
        items: List<T>,
        maxSelectCount: Int = Int.MAX_VALUE,
        onExclude: (T) -> Boolean,
    ): SelectionState<T> {
        val newSelectedList = ArrayList(selectedList)
        val newSelection = ArrayList(selections)

        // Adds each item that is neither excluded nor already selected, in index order, and stops
        // at the first one that would pass maxSelectCount. Example: a limit of 3 with one item
        // already selected adds two more.
        for ((index, item) in items.withIndex()) {
            if (!onExclude(item) && !isSelected(index)) {
                if (newSelectedList.size < maxSelectCount) {
                    newSelectedList.add(item)
                    newSelection.setValue(index, true)
                } else {
                    break
                }
            }
        }

        return copy(selectedList = newSelectedList, selections = newSelection)
    }

    fun deselectAllItems(): SelectionState<T> {
        return copy(
            selectedList = emptyList(),
            selections = selections.map { false }
        )
    }

    /**
     * Select or unselect items in the selectionRange.
     * If every item in the range is already selected, they are all unselected;
     * otherwise the unselected ones are selected.
     *
     * event X    -   X   -           - X -
     * ------------------------------------
     * item  0    -   T   T           - F -
     * item  1    -   T   T           - T T
     * item  2    -   T   T           - T T
     * item  3    -   X   X     X     - F -
     */
    fun groupSelectItems(
        items: List<T>,
        selectionRange: IntRange,
        maxSelectCount: Int = Int.MAX_VALUE,
    ): SelectionState<T> {
        val newSelectedList = ArrayList(selectedList)
        val newSelections = ArrayList(selections)
        // Decided once from the old flags, so the loop below either only adds or only removes.
        val isSelectAll = selectionRange.all { isSelected(it) }

        for (index in selectionRange) {
            // Throws if the range reaches past the end of items.
            val item = items[index]

            if (!isSelectAll && !isSelected(index)) {
                if (newSelectedList.size < maxSelectCount) {
                    newSelectedList.add(item)
                    newSelections.setValue(index, true)
                } else {
                    break
                }
            }
            if (isSelectAll && isSelected(index)) {
                newSelectedList.remove(item)
                newSelections.setValue(index, false)
            }
        }

        return copy(selectedList = newSelectedList, selections = newSelections)
    }

    fun scrollSelectItems(
        items: List<T>,
        selectionRange: IntRange,
        maxSelectCount: Int = Int.MAX_VALUE,
    ): SelectionState<T> {
        // Repeated calls with the same range during a drag return the state unchanged.
        if (previousScrollSelectSelectionRange == selectionRange) {
            return this
        }

        val newSelectedList = ArrayList(selectedList)
        val newSelection = ArrayList(selections)

        for (index in selectionRange) {
            val item = items[index]

            if (!isSelected(index)) {
                if (newSelectedList.size < maxSelectCount) {
                    newSelectedList.add(item)
                    newSelection.setValue(index, true)
                } else {
                    break
                }
            }
        }

        /**
         * Unselect items that were in the previous range but are no longer in the current one
         */
        previousScrollSelectSelectionRange.minus(selectionRange).forEach {
            // Example: the previous range 2..6 and the current range 2..4 leave 5 and 6, which are
            // unselected if they were selected.
            val item = items[it]

            if (isSelected(it)) {
                newSelectedList.remove(item)
                newSelection.setValue(it, false)
            }
        }

        // Storing the applied range is what lets the next call detect that the range has shrunk.
        return copy(
            selectedList = newSelectedList,
            selections = newSelection,
            previousScrollSelectSelectionRange = selectionRange
        )
    }

    fun clearPreviousScrollSelectSelectionRange(): SelectionState<T> {
        return this.copy(
            previousScrollSelectSelectionRange = IntRange.EMPTY
        )
    }

    companion object {
        /**
         * With no flags, isSelected reports false for every index, and setValue ignores flag
         * writes until setNeweSelections supplies a flag list.
         */
        fun <T> createDefault() = SelectionState<T>(
            isSelectionMode = false,
            selectedList = emptyList(),
            selections = emptyList(),
            previousScrollSelectSelectionRange = IntRange.EMPTY
        )
    }
}
