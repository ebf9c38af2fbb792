/*
 * Common supertype of every navigation item, requiring a route and holding the argument names used
 * in route templates.
 */
package com.zalvono.pssd.ui.navigation

sealed interface NavItem {
    val screenRoute: String
    class ParameterName {
        companion object {
            const val FILE_ID = "file_ID"
            const val FILE_URI = "file_uri"
            const val IS_TITLE_VISIBLE = "is_title_visible"
        }
    }
}
