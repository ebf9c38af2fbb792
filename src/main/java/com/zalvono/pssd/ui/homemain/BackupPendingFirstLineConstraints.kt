/*
 * Constraint block for constrainAs that pins a child to the parent's top-start corner.
 */
package com.zalvono.pssd.ui.homemain

import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference

internal class BackupPendingFirstLineConstraints(
    private val firstLineTextView: ConstrainedLayoutReference
) : Function1<ConstrainScope, Unit> {
    override fun invoke(constrainAs: ConstrainScope) = with(constrainAs) {
        start.linkTo(parent.start)
        top.linkTo(parent.top)
        // With top and bottom both linked, the child centres between the parent's top and the
        // text's bottom.
        bottom.linkTo(firstLineTextView.bottom)
    }
}
