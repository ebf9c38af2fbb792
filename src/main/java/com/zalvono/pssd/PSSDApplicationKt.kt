/*
 * Registers the Inter font files for the regular, medium, bold and black weights with SynoFont,
 * turning custom fonts on and giving a sans-serif fallback family.
 */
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
    val fontFamilyInfo = SynoFontFamilyInfo(
        regular = R.font.inter_regular,
        medium = R.font.inter_medium,
        bold = R.font.inter_bold,
        black = R.font.inter_black,
    )
    // Call this with a Context before any Compose text that depends on SynoFont is drawn.
    SynoFont.init(context, SynoFont.Config(useCustomFont = true, fontFamilyInfo, FontFamily.SansSerif))
}
