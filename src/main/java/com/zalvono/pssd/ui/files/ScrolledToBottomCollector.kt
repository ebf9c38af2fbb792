/*
 * Collects boolean signals and, on each true value, jumps the list to its last item without
 * animation; false values are ignored.
 */
package com.zalvono.pssd.ui.files

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.flow.FlowCollector

internal class ScrolledToBottomCollector(private val listState: LazyListState) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) {
            listState.scrollToItem(
                index = listState.layoutInfo.totalItemsCount - 1,
                scrollOffset = 0
            )
        }
    }
}
