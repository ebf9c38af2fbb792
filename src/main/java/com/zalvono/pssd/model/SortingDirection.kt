/*
 * Defines ascending and descending sort singletons, each with a stored string, an API string, two
 * icons and a title; from turns a stored string back into a direction.
 */
package com.zalvono.pssd.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.zalvono.pssd.R

interface SortingDirection {
    val serializationValue: String
    val apiParamValue: String
    @get:DrawableRes val icon: Int
    @get:DrawableRes val smallIcon: Int
    @get:StringRes val title: Int

    object ASC : SortingDirection {
        override val serializationValue = "asc"
        override val apiParamValue = "asc"
        override val icon = R.drawable.ic_ascending
        override val smallIcon = R.drawable.ic_ascending_s
        override val title = R.string.sorting_order_ascending
    }

    object DESC : SortingDirection {
        override val serializationValue = "desc"
        override val apiParamValue = "desc"
        override val icon = R.drawable.ic_descending
        override val smallIcon = R.drawable.ic_descending_s
        override val title = R.string.sorting_order_descending
    }

    companion object {
        /**
         * from searches only this list, so a new direction must be added here to be found.
         */
        private val classes = listOf(ASC, DESC)

        fun from(configValue: String): SortingDirection {
            // Unknown values fall back to ASC, and matching is case-sensitive, so "DESC" also
            // yields ASC.
            return classes.firstOrNull { it.serializationValue == configValue } ?: default
        }

        internal val default = ASC
    }
}
