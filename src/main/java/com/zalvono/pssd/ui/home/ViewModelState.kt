/*
 * Builds the home UI state from the bar-visibility flag, always pairing it with the same four
 * navigation items in a fixed order.
 */
package com.zalvono.pssd.ui.home

import com.zalvono.pssd.ui.navigation.HomeNavItem

internal data class ViewModelState(
    val isBottomBarVisible: Boolean
) {

    fun toUiState(): HomeUiState {

        val items = arrayListOf(
            HomeNavItem.HomeMain,
            HomeNavItem.MyFile,
            HomeNavItem.Photos,
            HomeNavItem.Settings
        )
        return HomeUiState.Home(isBottomBarVisible, items)
    }
}
