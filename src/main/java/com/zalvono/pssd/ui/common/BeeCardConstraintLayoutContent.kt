/*
 * Lays out a card inside a ConstraintLayout scope: a title at the top-start, a fixed 138 by 82 dp
 * photo at the bottom-end, and a box for the caller's content that fills the space between them.
 * The scope is reset before references are created, so each composition rebuilds all constraints.
 * The helpers hash is compared before and after to decide whether onHelpersChanged runs. The
 * suppression gives access to scope members that the ConstraintLayout library keeps internal, such
 * as reset and helpersHashCode.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zalvono.pssd.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.constraintlayout.compose.ConstraintLayoutScope
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

@Composable
internal fun BeeCardConstraintLayoutContent(
    scope: ConstraintLayoutScope,
    onHelpersChanged: () -> Unit,
    title: String,
    content: @Composable () -> Unit
) {
    // The hash is read before reset so the final comparison shows whether this pass changed the
    // helpers.
    val previousHelpersHashCode = scope.helpersHashCode
    // Clears references from the previous pass, so createRefs starts fresh and does not add to the
    // old ones.
    scope.reset()
    with(scope) {
        val (titleText, image, photo) = createRefs()
        Text(
            text = title,
            modifier = Modifier.wrapContentSize().constrainAs(titleText, BeeCardTitleConstraint),
            color = LightMode.C1,
            style = BeeFont.AF1,
        )
        // The constraint is remembered with both references as keys, so one instance is reused
        // until either reference changes.
        Box(
            modifier = Modifier.fillMaxSize().constrainAs(image, remember(titleText, photo) { BeeCardImageConstraint(titleText, photo) }),
            contentAlignment = Alignment.TopStart
        ) {
            content()
        }

        Image(
            painter = painterResource(R.drawable.bt_photo_backup),
            contentDescription = stringResource(R.string.str_null),
            modifier = Modifier.height(82.dp).width(138.dp).constrainAs(photo, BeeCardPhotoConstraint)
        )
    }

    // The callback runs only when the helper state actually changed, not on every recomposition.
    if (scope.helpersHashCode != previousHelpersHashCode) {
        onHelpersChanged()
    }
}
