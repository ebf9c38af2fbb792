/*
 * Holds Compose-observable press state and colours for one action button, plus its latest layout
 * coordinates. press and unPress set isPressed and switch the background between two palette
 * entries, leaving text and icon colours the same; pressInScope hit-tests a root-space point
 * against the recorded bounds.
 */
package com.zalvono.pssd.ui.homemain

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

import com.zalvono.pssd.ui.LightMode

class BeeDropActionButtonInfo {

    /**
     * Assigned from outside after layout; while it is null, pressInScope returns false.
     */
    var coordinates: LayoutCoordinates? = null

    val backgroundColor = mutableStateOf(LightMode.C7)

    val textColor = mutableStateOf(LightMode.C4)

    val iconColor = mutableStateOf(LightMode.C4)

    val isPressed = mutableStateOf(false)

    private fun changeColor(backgroundColor: Color, textColor: Color, iconColor: Color) {
        this.backgroundColor.value = backgroundColor
        this.textColor.value = textColor
        this.iconColor.value = iconColor
    }

    fun unPress() {
        isPressed.value = false
        changeColor(
            backgroundColor = LightMode.C7,
            textColor = LightMode.C4,
            iconColor = LightMode.C4
        )
    }

    fun press() {
        isPressed.value = true
        changeColor(
            backgroundColor = LightMode.C20,
            textColor = LightMode.C4,
            iconColor = LightMode.C4
        )
    }

    // The vertical hit area extends to twice the button's height.
    fun pressInScope(x: Float, y: Float): Boolean {
        try {
            val coordinates = coordinates
            return if (coordinates != null) {
                // Example: a button at root (10, 20) sized 100x40 accepts x from 10 to 110 and y
                // from 20 to 100, both ends inclusive.
                x in coordinates.positionInRoot().x..(coordinates.positionInRoot().x + coordinates.size.width) &&
                        y in coordinates.positionInRoot().y..(coordinates.positionInRoot().y + coordinates.size.height * 2)
            } else {
                false
            }
        } catch (e: Exception) {
            // Any exception while reading position or size counts as a miss rather than being
            // propagated.
            return false
        }
    }
}
