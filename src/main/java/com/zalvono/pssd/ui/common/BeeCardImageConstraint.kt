/*
 * Places the card's content area in the region bounded by the parent's start and bottom, the
 * title's bottom and the photo's start. fillToConstraints in both dimensions stretches it to fill
 * that region.
 */
package com.zalvono.pssd.ui.common

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class BeeCardImageConstraint(
    private val titleText: ConstrainedLayoutReference,
    private val image: ConstrainedLayoutReference,
) : (ConstrainScope) -> Unit {

    override fun invoke(cs: ConstrainScope) {
        with(cs) {
            start.linkTo(parent.start)
            top.linkTo(titleText.bottom)
            // The caller passes the photo reference as image, so the content area ends where the
            // photo starts.
            end.linkTo(image.start)
            bottom.linkTo(parent.bottom)
            width = Dimension.fillToConstraints
            height = Dimension.fillToConstraints
        }
    }
}
