/*
 * Defines the photo screen's two destinations, each with a title string resource and a route.
 */
package com.zalvono.pssd.ui.navigation

import com.zalvono.pssd.R

sealed interface PhotosNavItem : NavItem {
    val title: Int

    object Backup : PhotosNavItem {
        override val title: Int = R.string.photo_backup
        override val screenRoute: String = "backup"
    }
    object All : PhotosNavItem {
        override val title: Int = R.string.all_images
        override val screenRoute: String = "all"
    }

    companion object {
        /**
         * Fixes the display order: Backup first, then All.
         */
        val navigationItems: List<PhotosNavItem> = listOf(Backup, All)
    }
}
