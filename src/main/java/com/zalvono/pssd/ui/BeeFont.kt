/*
 * Builds a fixed set of Compose text styles from app style resources through SynoFont.getTextStyle
 * and exposes them as companion properties. Each value is computed once, when the companion object
 * is first initialized, and later reads return that stored TextStyle without calling getTextStyle
 * again.
 */
package com.zalvono.pssd.ui

import androidx.compose.ui.text.TextStyle
import com.zalvono.pssd.R
import com.zalvono.sylibx.style.compose.SynoFont

class BeeFont {
    companion object {
        val LF1 = SynoFont.getTextStyle(R.style.LF1)
        val LF2 = SynoFont.getTextStyle(R.style.LF2)
        val LF3 = SynoFont.getTextStyle(R.style.LF3)
        val LF4 = SynoFont.getTextStyle(R.style.LF4)
        val LF5 = SynoFont.getTextStyle(R.style.LF5)
        val LF6 = SynoFont.getTextStyle(R.style.LF6)
        val LF7 = SynoFont.getTextStyle(R.style.LF7)
        val LF8 = SynoFont.getTextStyle(R.style.LF8)
        val LF9 = SynoFont.getTextStyle(R.style.LF9)
        val LF10 = SynoFont.getTextStyle(R.style.LF10)

        val AF1 = SynoFont.getTextStyle(R.style.AF1)
        val AF2 = SynoFont.getTextStyle(R.style.AF2)
        val AF3 = SynoFont.getTextStyle(R.style.AF3)

        val BF1 = SynoFont.getTextStyle(R.style.BF1)
        val BF2 = SynoFont.getTextStyle(R.style.BF2)
        /**
         * Reads R.style.SF6, a separate style from the BF entries above.
         */
        val SF6 = SynoFont.getTextStyle(R.style.SF6)
    }
}
