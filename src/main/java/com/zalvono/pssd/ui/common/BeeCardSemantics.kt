/*
 * Semantics block that stores a ConstraintLayout Measurer as the designInfoProvider property. The
 * file suppression is needed because that property is internal to the ConstraintLayout library.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.zalvono.pssd.ui.common

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.designInfoProvider

/**
 * Exposes the layout measurer as design info provider for tooling.
 */
internal class BeeCardSemantics(private val measurer: Measurer) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        with(semantics) { designInfoProvider = measurer }
    }
}
