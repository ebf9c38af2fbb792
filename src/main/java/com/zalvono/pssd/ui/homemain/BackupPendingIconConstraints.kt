/*
 * Constraint block for constrainAs that places a child right after the given icon's end edge,
 * aligned to the parent's top.
 */
package com.zalvono.pssd.ui.homemain

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class BackupPendingIconConstraints(
    private val icon: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) = with(constrainAs) {
        start.linkTo(icon.end)
        top.linkTo(parent.top)
    }
}
