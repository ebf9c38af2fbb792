/*
 * Supplies a ripple theme whose colour and alpha both come from RippleTheme's default helpers, for
 * white content in light-theme mode. Deprecation errors are suppressed file-wide.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.zalvono.pssd.ui.common

import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material.ripple.RippleTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object LightRippleTheme : RippleTheme {
    @Composable
    override fun defaultColor() = RippleTheme.defaultRippleColor(Color.White, lightTheme = true)

    @Composable
    override fun rippleAlpha(): RippleAlpha =
        RippleTheme.defaultRippleAlpha(Color.White, lightTheme = true)
}
