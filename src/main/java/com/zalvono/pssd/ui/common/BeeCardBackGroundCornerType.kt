/*
 * Maps each card background corner style to the drawable resource it draws.
 */
package com.zalvono.pssd.ui.common

import com.zalvono.pssd.R

enum class BeeCardBackGroundCornerType(val resId: Int) {
    Round(R.drawable.ic_gradient),
    Rectangle(R.drawable.ic_gradient_3),
}
