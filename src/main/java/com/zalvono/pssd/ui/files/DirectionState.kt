/*
 * Holds one sort-direction option's string and drawable resource ids, its direction, and whether
 * it is the one now selected.
 */
package com.zalvono.pssd.ui.files

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalvono.pssd.model.SortingDirection

data class DirectionState(
    @StringRes val title: Int,
    @DrawableRes val icon: Int,
    val isChecked: Boolean,
    val direction: SortingDirection,
) {
    companion object {
        /**
         * isChecked is true only when the current direction equals the target.
         */
        fun from(targetDirection: SortingDirection, currentDirection: SortingDirection) = DirectionState(
            title = targetDirection.title,
            icon = targetDirection.icon,
            isChecked = currentDirection == targetDirection,
            direction = targetDirection,
        )
    }
}
