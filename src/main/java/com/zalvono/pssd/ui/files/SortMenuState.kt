/*
 * Holds the direction and type option lists for the sort menu, both empty by default.
 */
package com.zalvono.pssd.ui.files

data class SortMenuState(
    val directionStateList: List<DirectionState> = emptyList(),
    val typeStateList: List<TypeState> = emptyList(),
)
