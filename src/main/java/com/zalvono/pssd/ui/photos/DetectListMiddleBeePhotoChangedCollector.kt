/*
 * Forwards each non-null BeePhoto emitted by the flow to onChanged; null emissions are ignored.
 */
package com.zalvono.pssd.ui.photos

import com.zalvono.pssd.model.BeePhoto
import kotlinx.coroutines.flow.FlowCollector

class DetectListMiddleBeePhotoChangedCollector(
    private val onChanged: (BeePhoto) -> Unit,
) : FlowCollector<BeePhoto?> {

    override suspend fun emit(value: BeePhoto?) {
        value?.let(onChanged)
    }
}
