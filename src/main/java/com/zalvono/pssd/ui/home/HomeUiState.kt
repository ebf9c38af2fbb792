/*
 * Defines home screen UI state as a sealed interface, with Home carrying bottom bar visibility and
 * navigation items.
 */
package com.zalvono.pssd.ui.home

import com.zalvono.pssd.ui.navigation.HomeNavItem

import java.util.ArrayList

sealed interface HomeUiState {
    val isBottomBarVisible: Boolean
    val bottomNavigationItems: ArrayList<HomeNavItem>
    data class Home(
        override val isBottomBarVisible: Boolean,
        override val bottomNavigationItems: ArrayList<HomeNavItem>,
    ) : HomeUiState
}
