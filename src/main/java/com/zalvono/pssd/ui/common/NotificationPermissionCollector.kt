/*
 * Copies each Boolean a flow emits into a Compose state, so anything reading that state recomposes
 * with the new value.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

class NotificationPermissionCollector(
    private val checkState: MutableState<Boolean>
) : FlowCollector<Boolean> {

    override suspend fun emit(value: Boolean) {
        checkState.value = value
    }
}
