/*
 * Keeps home screen state in a private MutableStateFlow, maps it through toUiState into a public
 * StateFlow, and records the current route. After each updateScreenRoute call, callers can ask
 * whether that call changed the screen.
 */
package com.zalvono.pssd.ui.home

import androidx.lifecycle.viewModelScope

import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.ui.navigation.HomeNavItem

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class HomeViewModel : BaseViewModel() {
    private val viewModelState = MutableStateFlow(
        ViewModelState(
            isBottomBarVisible = true,
        )
    )

    /**
     * Eager sharing starts in viewModelScope at creation, and the initial value is derived from
     * the current state.
     */
    val uiState: StateFlow<HomeUiState> = viewModelState
        .map(ViewModelState::toUiState)
        .stateIn(
            viewModelScope,
            SharingStarted.Eagerly,
            viewModelState.value.toUiState()
        )

    private var isScreenChanged: Boolean = false

    fun isScreenChanged() = isScreenChanged

    private var screenRoute: String = HomeNavItem.HomeMain.screenRoute

    fun updateScreenRoute(route: String) {
        // Compare before assigning: HomeMain followed by HomeMain gives false, and any different
        // route gives true.
        isScreenChanged = screenRoute != route
        screenRoute = route
    }
}
