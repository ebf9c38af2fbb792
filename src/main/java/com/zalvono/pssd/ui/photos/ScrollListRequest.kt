/*
 * Carries the photo that the photo list should scroll to.
 */
package com.zalvono.pssd.ui.photos

import com.zalvono.pssd.model.BeePhoto

data class ScrollListRequest(
    val scrollTarget: BeePhoto
)
