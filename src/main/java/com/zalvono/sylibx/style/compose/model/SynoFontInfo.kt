/*
 * Carries a style's sp sizes and Typeface style, exposing Compose units and bold and italic flags.
 */
package com.zalvono.sylibx.style.compose.model

import android.graphics.Typeface
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

internal data class SynoFontInfo(
    val textSizeSp: Float,
    val lineHeightSp: Float,
    val fontFamily: String?,
    val fontFamilyRes: Int,
    private val textStyle: Int,
) {
    /**
     * BOLD_ITALIC sets both flags.
     */
    val isItalic: Boolean = textStyle == Typeface.ITALIC || textStyle == Typeface.BOLD_ITALIC
    val isBold: Boolean = textStyle == Typeface.BOLD || textStyle == Typeface.BOLD_ITALIC
    /**
     * A negative size, as from the -1 pixel default, means unset and becomes Unspecified.
     */
    val textSize = if (textSizeSp < 0) TextUnit.Unspecified else textSizeSp.sp
    val lineHeight = if (lineHeightSp < 0) TextUnit.Unspecified else lineHeightSp.sp
}
