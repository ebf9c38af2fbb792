/*
 * Gives Compose TextStyles built from Android style resources after a one-time init. init stores a
 * context and has SynoFontLoader set up either a custom or the system font family. getTextStyle
 * caches one style per resource id, getFontInfo reads uncached, and resetCache clears the cached
 * styles so they are rebuilt. Any lookup before init throws IllegalStateException.
 */
package com.zalvono.sylibx.style.compose

import android.content.Context
import androidx.annotation.StyleRes
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import com.zalvono.sylibx.style.compose.internal.ContextHolder
import com.zalvono.sylibx.style.compose.internal.SynoFontLoader
import com.zalvono.sylibx.style.compose.model.SynoFontFamilyInfo
import com.zalvono.sylibx.style.compose.model.SynoFontInfo
import java.util.concurrent.ConcurrentHashMap

object SynoFont {

    /**
     * Set only by the first init; later init calls keep this holder but still reload the font
     * family.
     */
    private var contextHolder: ContextHolder? = null

    private fun getContext(): Context {
        val holder = contextHolder
            ?: throw IllegalStateException("SynoFont is not initialized yet")
        return holder.get()
    }

    class Config(
        val useCustomFont: Boolean = false,
        val customFont: SynoFontFamilyInfo? = null,
        val defaultFont: FontFamily = FontFamily.SansSerif
    )

    fun init(context: Context, config: Config) {
        // Init context holder before loading font
        if (contextHolder == null) {
            contextHolder = ContextHolder(context)
        }
        if (config.useCustomFont) {
            SynoFontLoader.createCustomFontFamily(config.customFont, config.defaultFont)
        } else {
            SynoFontLoader.loadSystemFontFamily(contextHolder!!.get(), config.defaultFont)
        }
    }

    private val fontMap = ConcurrentHashMap<Int, TextStyle>()
    fun getTextStyle(@StyleRes styleResId: Int): TextStyle {
        // Under concurrent first calls for one id the builder may run more than once, but only one
        // result is kept.
        return fontMap.getOrPut(styleResId) {
            val context = getContext()
            val fontInfo = SynoFontLoader.getFontInfo(context, styleResId)
            SynoFontLoader.getComposeTextStyle(fontInfo)
        }
    }

    internal fun getFontInfo(@StyleRes styleResId: Int): SynoFontInfo {
        val context = getContext()
        return SynoFontLoader.getFontInfo(context, styleResId)
    }

    /**
     * Clears only cached TextStyles; the font family set up by init is not reloaded.
     */
    fun resetCache() {
        fontMap.clear()
    }
}
