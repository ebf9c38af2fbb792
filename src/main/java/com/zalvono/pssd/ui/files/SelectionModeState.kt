/*
 * Carries the selection mode flags for the toolbar buttons, the chosen items and a per-position
 * list of selected flags.
 */
package com.zalvono.pssd.ui.files

data class SelectionModeState<T>(
    val isEnable: Boolean,
    val isShareButtonEnable: Boolean,
    val isInfoButtonEnable: Boolean,
    val isDownloadButtonEnable: Boolean,
    val selectedList: List<T>,
    private val isSelectedList: List<Boolean>,
) {
    /**
     * Computed once at construction from selectedList, independently of isSelectedList.
     */
    val selectedItemCount = selectedList.size

    // Positions outside the list count as not selected.
    fun isSelected(position: Int) = isSelectedList.getOrNull(position) ?: false

    companion object {
        /**
         * All flags are off and both lists are empty, so every isSelected call returns false.
         */
        fun <T> createDefault() = SelectionModeState<T>(
            isEnable = false,
            isShareButtonEnable = false,
            isInfoButtonEnable = false,
            isDownloadButtonEnable = false,
            selectedList = listOf(),
            isSelectedList = listOf(),
        )
    }
}
