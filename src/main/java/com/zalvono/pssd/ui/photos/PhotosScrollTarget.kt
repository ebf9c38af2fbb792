package com.zalvono.pssd.ui.photos

import com.zalvono.pssd.model.BeePhoto

/**
 * The result of looking up [targetPhoto] in the photo list (LazyListState.scrollList): where to
 * scroll, or nothing to do.
 */
sealed class PhotosScrollTarget(
    open val targetPhoto: BeePhoto?,
    open val allLoaded: Boolean,
) {
    /**
     * Scroll to the list item [listIndex], moved by [listOffset] px. A negative index (nothing
     * found yet) scrolls nothing.
     */
    data class Scroll(
        override val targetPhoto: BeePhoto?,
        override val allLoaded: Boolean,
        val listIndex: Int,
        val listOffset: Float,
    ) : PhotosScrollTarget(targetPhoto, allLoaded)

    // Nothing to scroll to now.
    object Retry : PhotosScrollTarget(null, false)

    fun scroll(listIndex: Int, listOffset: Float, allLoaded: Boolean): PhotosScrollTarget =
        Scroll(targetPhoto, allLoaded, listIndex, listOffset)

    companion object {
        // Starts a lookup: nothing found yet.
        operator fun invoke(targetPhoto: BeePhoto?, allLoaded: Boolean): PhotosScrollTarget =
            Scroll(targetPhoto, allLoaded, listIndex = -1, listOffset = 0f)
    }
}
