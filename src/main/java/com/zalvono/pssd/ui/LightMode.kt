/*
 * Defines the light theme palette as 0xAARRGGBB Color constants under the same slot names as
 * DarkMode. It also has extra entries that only this palette has.
 */
package com.zalvono.pssd.ui

import androidx.compose.ui.graphics.Color

class LightMode {
    companion object {
        val C1 = Color(0xff212121)
        val C2 = Color(0xff5e6367)
        val C3 = Color(0xff8e8e90)
        val C4 = Color(0xffffffff)
        val C5 = Color(0xff212121)
        val C6 = Color(0xff46a0ff)
        val C7 = Color(0xff333333)
        /**
         * The alpha byte 0x48 is 72 of 255, about 28% opacity, so this gray blends with whatever
         * lies beneath it.
         */
        val C8 = Color(0x483c3c43)
        val C9 = Color(0xff333333)
        val C10 = Color(0xff333333)
        val C11 = Color(0xffe0e0e0)
        val C12 = Color(0xff181818)
        val C13 = Color(0xffffffff)
        val C14 = Color(0xfff6f8fa)
        val C15 = Color(0xffebf4fe)
        val C16 = Color(0xffffffff)
        val C17 = Color(0xffffffff)
        val C18 = Color(0xffffffff)
        val C19 = Color(0xfff2f2f7)
        val C20 = Color(0xff235ae8)
        val C21 = Color(0xff5856d6)
        val C22 = Color(0xff0a7aff)
        val C23 = Color(0xff009e05)
        val C24 = Color(0xffff3b30)
        val C25 = Color(0xffff9500)
        val C26 = Color(0x0e0e0e0e)
        val CC1 = Color(0xf2ffffff)
        val CC2 = Color(0xfff4f4f4)
        val uncheckedThumbColor = Color(0xffececec)
        /**
         * These four reuse their base colors directly, so they change whenever C1, C2, C6 or C18
         * change.
         */
        val C1_0d7 = C1
        val C2_0d7 = C2
        val C6_0d7 = C6
        val C18_0d7 = C18
        val C40 = Color(0xff1b3a8c)
        /**
         * This is an alias of C20, and it has the same value as UIConstant.wizardBackgroundColor.
         */
        val primary = C20

    }
}
