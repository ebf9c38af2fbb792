/*
 * Constraint block that places a child right after the given icon and spans the parent's height.
 */
package com.zalvono.pssd.ui.homemain

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.Dimension

internal class BackupPendingIconFillConstraints(
    private val icon: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) = with(constrainAs) {
        start.linkTo(icon.end)
        top.linkTo(parent.top)
        // Linking both top and bottom to the parent gives the fill height its two anchors.
        bottom.linkTo(parent.bottom)
        width = Dimension.fillToConstraints
    }
}
