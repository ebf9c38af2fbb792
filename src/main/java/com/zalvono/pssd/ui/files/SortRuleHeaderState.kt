/*
 * Describes the sort header as a sorting rule plus a string-resource title and a drawable icon.
 */
package com.zalvono.pssd.ui.files

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.zalvono.pssd.model.SortingRule

/**
 * Title and icon default from sortingRule's type and dir, so passing only a rule fills both.
 * Explicit arguments override them.
 */
data class SortRuleHeaderState(
    val sortingRule: SortingRule = SortingRule.default,
    @StringRes val title: Int = sortingRule.type.title,
    @DrawableRes val icon: Int = sortingRule.dir.smallIcon,
)
