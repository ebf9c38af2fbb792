/*
 * Builds the display state of one sorting-type option, taking title and icon from that type and
 * checking it only when it equals the current type.
 */
package com.zalvono.pssd.ui.files

import com.zalvono.pssd.model.SortingType

data class TypeState(
    val title: Int,
    val icon: Int,
    val isChecked: Boolean,
    val type: SortingType
) {
    companion object {
        fun from(targetType: SortingType, currentType: SortingType) = TypeState(
            title = targetType.title,
            icon = targetType.icon,
            isChecked = currentType == targetType,
            type = targetType
        )
    }
}
