/*
 * Provides Material switch colors built from LightMode values. SwitchTheme.colors creates a
 * BeeDriveSwitchColors, which chooses one of its eight fixed colors from the enabled and checked
 * flags and wraps it in State for the switch to read. Disabled tracks reuse the enabled track
 * colors at 40% alpha, and disabled thumbs are the same as enabled thumbs, so only the track shows
 * that a switch is disabled.
 */
package com.zalvono.pssd.ui.theme

import androidx.compose.material.SwitchColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.Color
import com.zalvono.pssd.ui.LightMode

object SwitchTheme {
    @Composable
    fun colors(): SwitchColors = BeeDriveSwitchColors(
        checkedThumbColor = LightMode.C4,
        checkedTrackColor = LightMode.C20,
        uncheckedThumbColor = LightMode.uncheckedThumbColor,
        uncheckedTrackColor = LightMode.C11,
        disabledCheckedThumbColor = LightMode.C4,
        disabledCheckedTrackColor = LightMode.C20.copy(alpha = 0.4f),
        disabledUncheckedThumbColor = LightMode.uncheckedThumbColor,
        disabledUncheckedTrackColor = LightMode.C11.copy(alpha = 0.4f),
    )
}

private class BeeDriveSwitchColors(
    private val checkedThumbColor: Color,
    private val checkedTrackColor: Color,
    private val uncheckedThumbColor: Color,
    private val uncheckedTrackColor: Color,
    private val disabledCheckedThumbColor: Color,
    private val disabledCheckedTrackColor: Color,
    private val disabledUncheckedThumbColor: Color,
    private val disabledUncheckedTrackColor: Color,
) : SwitchColors {
    @Composable
    override fun thumbColor(enabled: Boolean, checked: Boolean): State<Color> {
        // Enabled picks the outer pair and checked picks within it. For example, a disabled
        // checked switch gets disabledCheckedThumbColor.
        val targetValue = if (enabled) {
            if (checked) checkedThumbColor else uncheckedThumbColor
        } else {
            if (checked) disabledCheckedThumbColor else disabledUncheckedThumbColor
        }
        // rememberUpdatedState keeps the same State across recompositions and replaces its value
        // with the newest target, so the color follows the flags directly.
        return rememberUpdatedState(targetValue)
    }

    @Composable
    override fun trackColor(enabled: Boolean, checked: Boolean): State<Color> {
        val targetValue = if (enabled) {
            if (checked) checkedTrackColor else uncheckedTrackColor
        } else {
            if (checked) disabledCheckedTrackColor else disabledUncheckedTrackColor
        }
        return rememberUpdatedState(targetValue)
    }

    /**
     * Value equality over all eight colors makes two instances built by separate
     * SwitchTheme.colors calls compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing this::class rejects other SwitchColors implementations, even ones that would
        // return the same colors.
        if (other == null || this::class != other::class) return false
        other as BeeDriveSwitchColors
        return checkedThumbColor == other.checkedThumbColor &&
            checkedTrackColor == other.checkedTrackColor &&
            uncheckedThumbColor == other.uncheckedThumbColor &&
            uncheckedTrackColor == other.uncheckedTrackColor &&
            disabledCheckedThumbColor == other.disabledCheckedThumbColor &&
            disabledCheckedTrackColor == other.disabledCheckedTrackColor &&
            disabledUncheckedThumbColor == other.disabledUncheckedThumbColor &&
            disabledUncheckedTrackColor == other.disabledUncheckedTrackColor
    }

    /**
     * Combines the same eight colors that equals compares, in order, with the usual 31 multiplier,
     * so instances that are equal also have equal hash codes.
     */
    override fun hashCode(): Int {
        var result = checkedThumbColor.hashCode()
        result = 31 * result + checkedTrackColor.hashCode()
        result = 31 * result + uncheckedThumbColor.hashCode()
        result = 31 * result + uncheckedTrackColor.hashCode()
        result = 31 * result + disabledCheckedThumbColor.hashCode()
        result = 31 * result + disabledCheckedTrackColor.hashCode()
        result = 31 * result + disabledUncheckedThumbColor.hashCode()
        result = 31 * result + disabledUncheckedTrackColor.hashCode()
        return result
    }
}
