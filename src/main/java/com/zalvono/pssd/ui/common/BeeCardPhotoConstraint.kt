/*
 * Pins the card's photo to the parent's bottom edge, 28 dp in from the end edge.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstrainScope

internal object BeeCardPhotoConstraint : (ConstrainScope) -> Unit {
    override fun invoke(cs: ConstrainScope) {
        with (cs) {
            end.linkTo(parent.end, margin = 28.dp)
            bottom.linkTo(parent.bottom)
        }
    }
}
