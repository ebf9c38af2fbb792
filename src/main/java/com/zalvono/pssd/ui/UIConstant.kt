/*
 * Collects app-wide layout numbers, alpha levels, timings, limits and one path prefix as companion
 * constants. Sizes are plain Int and Long values with no unit attached, so each caller chooses the
 * unit when it applies them. Because they are const, they are inlined into the code that reads
 * them.
 */
package com.zalvono.pssd.ui

import androidx.compose.ui.graphics.Color

class UIConstant {
    companion object{
        // size
        const val size_0: Int = 0
        /**
         * Each name repeats its value, so changing a number also means renaming the constant to
         * keep the two in step.
         */
        const val size_1: Int = 1
        const val size_2: Int = 2
        const val size_4: Int = 4
        const val size_6: Int = 6
        const val size_8: Int = 8
        const val size_12: Int = 12
        const val size_16: Int = 16
        const val size_20: Int = 20
        const val size_24: Int = 24
        const val size_28: Int = 28
        const val size_32: Int = 32
        const val size_36: Int = 36
        const val size_40: Int = 40
        const val size_42: Int = 42
        const val size_44: Int = 44
        const val size_48: Int = 48
        const val size_56: Int = 56
        const val size_60: Int = 60
        const val size_64: Int = 64
        const val size_68: Int = 68
        const val size_70: Int = 70
        const val size_72: Int = 72
        const val size_76: Int = 76
        const val size_80: Int = 80
        const val size_88: Int = 88
        const val size_92: Int = 92
        const val size_96: Int = 96
        const val size_100: Int = 100
        const val size_120: Int = 120
        const val size_144: Int = 144

        // alpha
        const val alpha0_5: Float = 0.5f
        const val alpha0_6: Float = 0.6f
        const val alpha0_4: Float = 0.4f

        // ui component size
        const val system_ui_height: Int = 24
        const val home_navigation_bar_height: Int = 56
        const val bottomNavigationBarHeight: Int = 56
        /**
         * This is a Long, and it is the only timing here whose name gives its unit.
         */
        const val close_modal_bottom_sheet_duration_ms = 250L
        const val image_view_thumb_size: Int = 32

        /**
         * Two-line list rows are 68 or 70, against 48 for single-line rows.
         */
        const val list_Radio_1_height = 48
        const val list_switch_1_height = 48
        const val list_line_1_height = 48
        const val list_line_2_height = 68
        const val list_switch_2_height = 70

        /**
         * The quick drop and close buttons share size 78, while the action buttons are 56, with 32
         * icons and 6 padding.
         */
        const val quick_drop_button_size = 78
        const val bee_drop_close_button_size = 78
        const val bee_drop_close_button_icon_size = 18
        const val bee_drop_button_margin_bottom = 36
        const val bee_drop_action_button_size = 56
        const val bee_drop_action_button_icon_size = 32
        const val bee_drop_action_button_padding = 6
        const val bee_drop_action_button_horizontal_spacer_size = 36
        const val bee_drop_action_button_vertical_spacer_size = 48

        // text
        const val text_12: Int = 12
        const val text_13: Int = 13
        const val text_15: Int = 15
        const val text_16: Int = 16
        const val text_17: Int = 17
        const val text_20: Int = 20
        const val text_24: Int = 24
        const val text_36: Int = 36


        // padding
        const val padding_page: Int = 32

        // widget
        const val dialog_circle: Int = 10

        // corner shape
        const val corner_shape_4: Int = 4
        const val corner_shape_10: Int = 10
        const val corner_shape_18: Int = 18
        const val corner_shape_28: Int = 28

        const val percent_25: Int = 25
       //==========================================================
        //other 參數
        const val merge_photos_thumbnails_limit = 15

        /**
         * It is not const because const only allows primitives and String. It matches
         * LightMode.C20 by value but is a separate constant.
         */
        val wizardBackgroundColor = Color(0xFF235AE8)
        const val wizard_dialog_text_height_264: Int = 264
        const val wizard_dialog_272: Int = 272

        // quick drop
        const val quickDropReactTime = 100L

        /**
         * The Kotlin escape \\ yields one backslash, so the stored text is BeeDrive:\ with 10
         * characters.
         */
        const val BEE_DRIVE_PATH_ROOT = "BeeDrive:\\"
    }
}
