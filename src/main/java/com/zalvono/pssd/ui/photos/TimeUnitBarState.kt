package com.zalvono.pssd.ui.photos

data class TimeUnitBarState(
    val height: Int,
    val timeUnit: PhotosTimeUnit,
    private val isPhotosListScrolling: Boolean,
    private val isSelectionModeEnable: Boolean,
    private val onHeightChange: (Int) -> Unit,
    private val onPhotosListScrolling: (Boolean) -> Unit
) {
    /**
     * Shown only while the photo list is not scrolling and selection mode is off; either one hides
     * it.
     */
    val isVisible: Boolean
        get() = isPhotosListScrolling.not() && isSelectionModeEnable.not()

    fun setHeight(height: Int) {
        onHeightChange(height)
    }

    fun setPhotosListScrolling(isScrolling: Boolean) {
        onPhotosListScrolling(isScrolling)
    }
}
