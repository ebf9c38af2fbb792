package com.zalvono.sylibx.style.compose.internal

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.zalvono.sylibx.style.R
import com.zalvono.sylibx.style.compose.R as ComposeR
import com.zalvono.sylibx.style.compose.model.SynoFontFamilyInfo
import com.zalvono.sylibx.style.compose.model.SynoFontInfo

/**
 * SynoFontLoader is a utility object that facilitates the loading and management of font-related settings
 * in an application. This object provides functionalities for loading custom font families,
 * selecting supported system fonts, converting font properties to Jetpack Compose-compatible text styles,
 * and fetching font information from style resources.
 */
internal object SynoFontLoader {
    /**
     * Matched by name against the fontFamily string of the base regular style.
     */
    private val supportSystemFonts = setOf(
        FontFamily.Cursive,
        FontFamily.Monospace,
        FontFamily.Serif,
        FontFamily.SansSerif
    )

    /**
     * Shared by all calls. Whichever of loadSystemFontFamily or createCustomFontFamily ran last
     * wins. It stays null until one runs.
     */
    private var baseFontFamily: FontFamily? = null

    /**
     * Loads the system font family configured in the base regular font style.
     *
     * This method checks whether the font family's name from the style resource matches any of the system fonts
     * listed in [supportSystemFonts]. If a match is found, that system font is used; otherwise the
     * provided [family] is used.
     *
     * This process involves:
     * - Fetching style attributes using [Context.obtainStyledAttributes].
     * - Checking the font family name against the available system fonts.
     * - Assigning the matched font or the fallback font to [baseFontFamily].
     *
     * Example usage:
     * ```
     * SynoFontLoader.loadSystemFontFamily(context, FontFamily.SansSerif)
     * ```
     *
     * @param context The context used for resource access.
     * @param family The fallback [FontFamily] to use if a matching system font is not found.
     */
    fun loadSystemFontFamily(context: Context, family: FontFamily?) {
        val typedArray = context.obtainStyledAttributes(
            R.style.BaseSynoCommonFontRegular,
            ComposeR.styleable.SynoLibFontInfo
        )

        // Read before recycle, since a recycled TypedArray must not be used again.
        val rawFontFamily = typedArray.getString(ComposeR.styleable.SynoLibFontInfo_android_fontFamily)
        typedArray.recycle()

        // A missing attribute (null) or a non-system name falls back to family, which may itself
        // be null.
        val fontFamily = supportSystemFonts.firstOrNull { it.name == rawFontFamily }
        baseFontFamily = fontFamily ?: family
    }

    /**
     * Creates a custom font family using the provided [SynoFontFamilyInfo].
     *
     * This method generates a [FontFamily] object by constructing it with font definitions
     * for different weights. The font weights supported include:
     * - [FontWeight.Normal] for the regular weight
     * - [FontWeight.Medium] for the medium weight
     * - [FontWeight.Bold] for the bold weight
     * - Optional [FontWeight.Black] for the black weight if provided
     *
     * If [info] is `null`, the given [baseFontFamily] is used instead.
     *
     * Example usage:
     * ```
     * val fontInfo = SynoFontFamilyInfo(regular = R.font.regular, medium = R.font.medium, bold = R.font.bold)
     * SynoFontLoader.createCustomFontFamily(fontInfo, FontFamily.SansSerif)
     * ```
     *
     * @param info An instance of [SynoFontFamilyInfo] containing resource IDs for
     *             different font weights. If `null`, [baseFontFamily] is used.
     * @param baseFontFamily The font family used when [info] is `null`.
     */
    fun createCustomFontFamily(info: SynoFontFamilyInfo?, baseFontFamily: FontFamily?) {
        // A null info still overwrites any family loaded earlier, even with null.
        if (info == null) {
            // If no font family info is provided, use the given font family
            this.baseFontFamily = baseFontFamily
        }
        else {
            val fonts = mutableListOf<Font>().apply {
                add(Font(info.regular, FontWeight.Normal))
                add(Font(info.medium, FontWeight.Medium))
                add(Font(info.bold, FontWeight.Bold))
                // When black is absent, only three weights are registered.
                if (info.black != null) {
                    add(Font(info.black, FontWeight.Black))
                }
            }
            // Replaces any system family set by loadSystemFontFamily.
            this.baseFontFamily = FontFamily(fonts)
        }
    }

    /**
     * Converts a [SynoFontInfo] instance into a Jetpack Compose [TextStyle].
     *
     * This method transforms the provided `SynoFontInfo` into a `TextStyle` by configuring font properties
     * such as size, style, weight, line height, and font family. It determines whether the font is italic
     * and/or bold based on the text style of the provided `SynoFontInfo`. The font family
     * is taken from [baseFontFamily], which may be `null` if none has been set.
     *
     * Example usage:
     * ```
     * val fontInfo = SynoFontInfo(16f, 20f, null, 0, Typeface.BOLD)
     * val composeTextStyle = SynoFontLoader.getComposeTextStyle(fontInfo)
     * ```
     *
     * @param fontInfo The [SynoFontInfo] object containing font specifications.
     * @return A [TextStyle] object reflecting the font properties specified in [fontInfo].
     */
    fun getComposeTextStyle(fontInfo: SynoFontInfo): TextStyle {
        val fontStyle = if (fontInfo.isItalic) FontStyle.Italic else FontStyle.Normal
        // Only Normal or Bold is chosen here. Medium and Black of a custom family are reached only
        // through other styles.
        val fontWeight = if (fontInfo.isBold) FontWeight.Bold else FontWeight.Normal
        val lineHeight = fontInfo.lineHeight
        val fontSize = fontInfo.textSize

        // Read once, so the returned style uses a single value even if the field changes.
        val currentFontFamily = baseFontFamily

        return TextStyle(
            fontSize = fontSize,
            fontWeight = fontWeight,
            fontStyle = fontStyle,
            fontFamily = currentFontFamily,
            lineHeight = lineHeight
        )
    }

    /**
     * Retrieves a [SynoFontInfo] object based on the provided [styleId] and [context].
     *
     * This method extracts font attributes from the styled attributes specified in the [styleId]
     * and converts them into a [SynoFontInfo] instance. It includes information such as text size,
     * line height, font family, and text style. The text size and line height are converted
     * to sp using the device's display metrics.
     *
     * Example usage:
     * ```
     * val fontInfo = SynoFontLoader.getFontInfo(context, R.style.MyCustomFont)
     * ```
     *
     * @param context The context used to access the app's resources and display metrics.
     * @param styleId The resource ID of the style containing font attributes.
     * @return A [SynoFontInfo] instance containing the extracted font properties.
     */
    fun getFontInfo(context: Context, styleId: Int): SynoFontInfo {
        val displayMetrics = context.resources.displayMetrics

        val typedArray = context.obtainStyledAttributes(
            styleId,
            ComposeR.styleable.SynoLibFontInfo
        )
        try {
            // -1 marks an absent attribute and stays negative after division, which SynoFontInfo
            // turns into Unspecified. Values are rounded to whole pixels: 14sp at scaledDensity
            // 2.625 is 36.75px, read as 37px, giving about 14.1sp.
            val textSize = typedArray.getDimensionPixelSize(ComposeR.styleable.SynoLibFontInfo_android_textSize, -1)
            val lineHeight = typedArray.getDimensionPixelSize(ComposeR.styleable.SynoLibFontInfo_lineHeight, -1)
            val textStyle = typedArray.getInt(ComposeR.styleable.SynoLibFontInfo_android_textStyle, Typeface.NORMAL)
            // This is 0 when fontFamily is a plain name such as a system family string, so the
            // string form is kept as well.
            val fontFamilyResId = typedArray.getResourceId(ComposeR.styleable.SynoLibFontInfo_android_fontFamily, 0)
            val fontFamily = typedArray.getString(ComposeR.styleable.SynoLibFontInfo_android_fontFamily)

            // scaledDensity includes the user's font scale, so pixels map back to sp. For example,
            // 48px / 3.0 = 16sp.
            val sizeSp = textSize / displayMetrics.scaledDensity
            val heightSp = lineHeight / displayMetrics.scaledDensity

            return SynoFontInfo(
                textSizeSp = sizeSp,
                lineHeightSp = heightSp,
                fontFamily = fontFamily,
                fontFamilyRes = fontFamilyResId,
                textStyle = textStyle
            )
        } finally {
            // Recycled even if a read above throws.
            typedArray.recycle()
        }
    }
}
