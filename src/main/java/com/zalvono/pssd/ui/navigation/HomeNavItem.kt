/*
 * Describes the home screen's tabs: each object pairs a route with string and drawable resource
 * IDs for its title and its selected and unselected icons.
 */
package com.zalvono.pssd.ui.navigation

import androidx.compose.ui.graphics.Color
import com.zalvono.pssd.R

sealed class HomeNavItem(
    val title: Int,
    val selectedIcon: Int,
    val unselectedIcon: Int,
    val iconTint: Color? = null
) : NavItem {

    object HomeMain : HomeNavItem(R.string.tab_home, R.drawable.ic_home_active, R.drawable.ic_home_inactive) {
        override val screenRoute: String = "home_main"
    }
    object Photos : HomeNavItem(R.string.tab_photos, R.drawable.ic_photos_active, R.drawable.ic_photos_inactive) {
        override val screenRoute: String = "photos"
    }
    object MyFile : HomeNavItem(R.string.tab_files, R.drawable.ic_folder_active, R.drawable.ic_folder_inactive) {
        override val screenRoute: String = "file"
    }
    object Settings : HomeNavItem(R.string.settings, R.drawable.ic_more_active, R.drawable.ic_more_inactive) {
        override val screenRoute: String = "settings"
    }
}
