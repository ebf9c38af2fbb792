/*
 * Adapts a plain Int callback into a FlowCollector, passing each emitted page index straight to
 * it.
 */
package com.zalvono.pssd.ui.lightbox

import kotlinx.coroutines.flow.FlowCollector

private class PageSelectedCollector(
    val pageSelectedCallback: (Int) -> Unit,
) : FlowCollector<Int> {

    override suspend fun emit(value: Int) {
        pageSelectedCallback(value)
    }
}
