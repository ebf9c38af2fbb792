/*
 * Holds one shared cubic Bezier easing curve for Compose animations.
 */
package com.zalvono.pssd.ui

import androidx.compose.animation.core.CubicBezierEasing

class BeeEasing{
    companion object {
        val DEFAULT_EASING = CubicBezierEasing(0.33f, 0.00f, 0.00f, 1.00f)
    }
}
