/*
 * Defines the dark theme palette as Compose Color constants built from 0xAARRGGBB longs, using the
 * same C1 to C26, CC1 and CC2 names as LightMode.
 */
package com.zalvono.pssd.ui

import androidx.compose.ui.graphics.Color

class DarkMode {
    companion object {
        val C1 = Color(0xffffffff)
        /**
         * C2 and C3 hold the same gray, but they are separate constants, so changing one leaves
         * the other as it is.
         */
        val C2 = Color(0xff8e8e90)
        val C3 = Color(0xff8e8e90)
        val C4 = Color(0xffffffff)
        val C5 = Color(0xffffffff)
        val C6 = Color(0xffffb947)
        val C7 = Color(0xfff0f3f6)
        val C8 = Color(0xff999999)
        val C9 = Color(0xffffffff)
        val C10 = Color(0xff84878a)
        val C11 = Color(0xffffffff)
        val C12 = Color(0xff282828)
        val C13 = Color(0xff3a3a3a)
        val C14 = Color(0xff282828)
        val C15 = Color(0xff3b3b3b)
        val C16 = Color(0xff181818)
        val C17 = Color(0xff222222)
        val C18 = Color(0xff0e0e0e)
        val C19 = Color(0xff000000)
        val C20 = Color(0xff007aff)
        val C21 = Color(0xff5e5ce6)
        val C22 = Color(0xff0084ff)
        val C23 = Color(0xff32d74b)
        val C24 = Color(0xffff453a)
        val C25 = Color(0xffff9f0a)
        /**
         * The alpha byte 0x0e is 14 of 255, about 5% opacity, and it matches LightMode.C26.
         */
        val C26 = Color(0x0e0e0e0e)
        val CC1 = Color(0xf9000000)
        val CC2 = Color(0xff282828)
    }
}
