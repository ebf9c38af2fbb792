/*
 * Three shared box-scoped content lambdas that each emit no UI, for slots that need content which
 * draws nothing.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

object `ComposableSingletons$GalleryKt` {

    internal val `lambda$427635258`: @Composable BoxScope.() -> Unit = {
    }

    internal val `lambda$-444610285`: @Composable BoxScope.() -> Unit = {
    }

    internal val `lambda$570994478`: @Composable BoxScope.() -> Unit = {
    }

}
