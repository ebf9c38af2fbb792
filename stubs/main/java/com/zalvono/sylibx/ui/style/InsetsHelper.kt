// Working replacement for the maker's insets helper: pads a view by the system bars on the chosen sides.
package com.zalvono.sylibx.ui.style

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

object InsetsHelper {
    object Direction {
        const val BOTTOM = 1
        const val HORIZONTAL = 2
    }

    fun applyWindowInsets(view: View, directions: Int) {
        val left = view.paddingLeft
        val right = view.paddingRight
        val bottom = view.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            val horizontal = directions and Direction.HORIZONTAL != 0
            v.updatePadding(
                left = left + if (horizontal) bars.left else 0,
                right = right + if (horizontal) bars.right else 0,
                bottom = bottom + if (directions and Direction.BOTTOM != 0) bars.bottom else 0,
            )
            insets
        }
    }
}
