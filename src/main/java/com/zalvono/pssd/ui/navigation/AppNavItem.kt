/*
 * Defines the app-level navigation destinations as singleton objects, each holding a route string.
 * Destinations that take arguments pair a route template with a getDestinationRoute builder. The
 * template has braced placeholders named by NavItem.ParameterName, and the builder fills those
 * placeholders with concrete values.
 */
package com.zalvono.pssd.ui.navigation

sealed interface AppNavItem: NavItem {
    object Home : AppNavItem {
        override val screenRoute: String = "home"
    }
    object Lightbox : AppNavItem {
        override val screenRoute: String = "lightbox/{${NavItem.ParameterName.FILE_ID}}/{${NavItem.ParameterName.IS_TITLE_VISIBLE}}"

        /**
         * Builds the concrete route that matches screenRoute's two segments, e.g. ("abc", true)
         * gives "lightbox/abc/true"; fileID is inserted unchanged.
         */
        fun getDestinationRoute(fileID: String, isTitleVisible: Boolean): String {
            return "lightbox/${fileID}/${isTitleVisible}"
        }
    }
    object FileInfo : AppNavItem {
        override val screenRoute: String = "file_info/{${NavItem.ParameterName.FILE_ID}}"

        /**
         * Follows the same pattern with one segment: "abc" gives "file_info/abc".
         */
        fun getDestinationRoute(fileID: String): String {
            return "file_info/${fileID}"
        }
    }
    object Photo : AppNavItem {
        override val screenRoute: String = "photo/{${NavItem.ParameterName.FILE_ID}}"

        fun getDestinationRoute(fileID: String): String {
            return "photo/${fileID}"
        }
    }
    object Video : AppNavItem {
        override val screenRoute: String = "video/{${NavItem.ParameterName.FILE_ID}}"

        fun getDestinationRoute(fileID: String): String {
            return "video/${fileID}"
        }
    }
    object SettingPhotosDisplay : AppNavItem {
        override val screenRoute: String = "setting_photos_display"
    }
    object SettingCache : AppNavItem {
        override val screenRoute: String = "setting_cache"
    }
    object SettingAnalytics : AppNavItem {
        override val screenRoute: String = "setting_analytics"
    }
    object SettingBetaProgram : AppNavItem {
        override val screenRoute: String = "setting_beta_program"
    }
}
