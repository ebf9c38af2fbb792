@file:JvmName("PSSDApplicationKt")

package com.zalvono.pssd

import android.content.Context
import androidx.compose.ui.text.font.FontFamily
import com.zalvono.sylibx.style.compose.SynoFont
import com.zalvono.sylibx.style.compose.model.SynoFontFamilyInfo

/**
 * initialize custom fonts
 */
fun initFont(context: Context) {
    // Regular, medium, bold and black weights each map to a bundled Inter font resource, enabled
    // by SynoFont.init below.
    val fontFamilyInfo = SynoFontFamilyInfo(
        regularResId = R.font.inter_regular,
        mediumResId = R.font.inter_medium,
        boldResId = R.font.inter_bold,
        blackResId = R.font.inter_black,
    )
    SynoFont.init(context, SynoFont.Config(enabled = true, fontFamilyInfo, FontFamily.SansSerif))
}
