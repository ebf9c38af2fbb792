/*
 * Names the two positions a bubble can take: bottom-centre or top-centre.
 */
package com.zalvono.pssd.ui.common

enum class BubbleAlignment {
    BottomCenter, TopCenter
}
