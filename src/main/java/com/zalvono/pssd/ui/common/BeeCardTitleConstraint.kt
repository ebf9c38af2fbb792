/*
 * Anchors the card title at the parent's top-start corner. Its size is not set here.
 */
package com.zalvono.pssd.ui.common

import androidx.constraintlayout.compose.ConstrainScope

internal object BeeCardTitleConstraint : (ConstrainScope) -> Unit {
    override fun invoke(cs: ConstrainScope) {
        with(cs) {
            start.linkTo(parent.start)
            top.linkTo(parent.top)
        }
    }
}
