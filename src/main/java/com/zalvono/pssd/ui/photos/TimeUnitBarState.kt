/*
 * Holds the time unit bar's height, time unit and visibility as an immutable snapshot, while its
 * setters write back into state kept by rememberTimeUnitBarState. A change to the height, time
 * unit, scrolling flag or selection mode yields a new snapshot after recomposition.
 */
package com.zalvono.pssd.ui.photos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

data class TimeUnitBarState(
    val height: Int,
    val timeUnit: PhotosTimeUnit,
    private val isPhotosListScrolling: Boolean,
    private val isSelectionModeEnable: Boolean,
    private val onHeightChange: (Int) -> Unit,
    private val onPhotosListScrolling: (Boolean) -> Unit
) {
    /**
     * Either the list scrolling or selection mode being on hides the bar.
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

@Composable
fun rememberTimeUnitBarState(
    timeUnit: PhotosTimeUnit,
    isSelectionModeEnable: Boolean,
): TimeUnitBarState {
    // Both values survive recomposition and start at 0 and false; the setters below write
    // into them.
    val heightState = remember { mutableIntStateOf(0) }
    val isPhotosListScrollingState = remember { mutableStateOf(false) }

    // Keyed on every value the snapshot holds, so a setter that changes height or the scrolling
    // flag leads to a new instance; an instance held from before keeps its old values.
    return remember(
        heightState.intValue,
        timeUnit,
        isPhotosListScrollingState.value,
        isSelectionModeEnable,
    ) {
        TimeUnitBarState(
            height = heightState.intValue,
            timeUnit = timeUnit,
            isPhotosListScrolling = isPhotosListScrollingState.value,
            isSelectionModeEnable = isSelectionModeEnable,
            onHeightChange = { heightState.intValue = it },
            onPhotosListScrolling = {
                isPhotosListScrollingState.value = it
            },
        )
    }
}
