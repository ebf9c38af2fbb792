/*
 * Models each sort option as a singleton carrying a persisted key, the value sent to the API, and
 * icon and title resource ids. Saved settings are turned back into an option by from, which
 * matches the stored key against the four listed objects and falls back to Name when nothing
 * matches. Default also points at Name and is what SortingRule.default uses.
 */
package com.zalvono.pssd.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalvono.pssd.R

interface SortingType {
    /**
     * For persistence.
     */
    val serializationValue: String
    /**
     * The value sent to the api for sorting.
     */
    val apiParamValue: String
    /**
     * Drawable resource id of the sort option.
     */
    @get:DrawableRes val icon: Int
    /**
     * String resource id of the sort option.
     */
    @get:StringRes val title: Int

    // Types
    object Name: SortingType {
        override val serializationValue: String
            get() = "name"

        override val apiParamValue: String
            get() = "name"

        override val icon: Int
            get() = R.drawable.ic_by_name

        override val title: Int
            get() = R.string.sort_by_name

    }

    object Mtime: SortingType {
        override val serializationValue: String
            get() = "mtime"

        /**
         * The stored key and the API value differ here: "mtime" is persisted while "modified_time"
         * is sent, so the two properties must not be swapped.
         */
        override val apiParamValue: String
            get() = "modified_time"

        override val icon: Int
            get() = R.drawable.ic_by_time

        override val title: Int
            get() = R.string.sort_by_modified_time

    }

    object Type: SortingType {
        override val serializationValue: String
            get() = "type"

        override val apiParamValue: String
            get() = "type"

        override val icon: Int
            get() = R.drawable.ic_by_type

        override val title: Int
            get() = R.string.sort_by_type

    }

    object Size: SortingType {
        override val serializationValue: String
            get() = "size"

        override val apiParamValue: String
            get() = "size"

        override val icon: Int
            get() = R.drawable.ic_folder_inactive

        override val title: Int
            get() = R.string.sort_by_size

    }

    companion object {

        internal val Default: Name = Name

        /**
         * An option left out of this list could never be restored by from and would load as Name.
         */
        private val classes: List<SortingType> = listOf(Name, Mtime, Type, Size)
        fun from(configValue: String): SortingType {
            return classes.find { it.serializationValue == configValue } ?: Name
        }
    }

}
