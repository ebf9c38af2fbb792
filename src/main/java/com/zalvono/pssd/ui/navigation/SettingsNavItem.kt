/*
 * Lists the settings destinations as route-only objects. Their route strings are identical to
 * those of HomeNavItem.Settings and AppNavItem's four setting objects, so these destinations share
 * routes with them.
 */
package com.zalvono.pssd.ui.navigation

sealed interface SettingsNavItem : NavItem {
    object Settings : SettingsNavItem {
        override val screenRoute: String = "settings"
    }
    object SettingPhotosDisplay : SettingsNavItem {
        override val screenRoute: String = "setting_photos_display"
    }
    object SettingCache : SettingsNavItem {
        override val screenRoute: String = "setting_cache"
    }
    object SettingAnalytics : SettingsNavItem {
        override val screenRoute: String = "setting_analytics"
    }
    object SettingBetaProgram : SettingsNavItem {
        override val screenRoute: String = "setting_beta_program"
    }

}
