/*
 * One shared composable lambda that emits nothing, for empty slots.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.runtime.Composable

object `ComposableSingletons$PSSDKt` {

    internal val `lambda$-884386950`: @Composable () -> Unit = @Composable {
    }
}
