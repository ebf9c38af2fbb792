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

@Composable
fun rememberTimeUnitBarState(
    timeUnit: PhotosTimeUnit,
    isVisible: Boolean,
): TimeUnitBarState {
    // Both values survive recomposition and start at index 0 and false; the setters below write
    // into them.
    val selectedTimeUnitIndexState = remember { mutableIntStateOf(0) }
    val shouldShowWithLatestHighestDateTextState = remember { mutableStateOf(false) }

    // Any change to these four keys builds a new TimeUnitBarState, so a setter call yields a fresh
    // snapshot on the next recomposition.
    return remember(
        selectedTimeUnitIndexState.intValue,
        timeUnit,
        shouldShowWithLatestHighestDateTextState.value,
        isVisible,
    ) {
        TimeUnitBarState(
            selectedTimeUnitIndex = selectedTimeUnitIndexState.intValue,
            timeUnit = timeUnit,
            shouldShowWithLatestHighestDateText = shouldShowWithLatestHighestDateTextState.value,
            isVisible = isVisible,
            setSelectedTimeUnitIndex = { selectedTimeUnitIndexState.intValue = it },
            setShouldShowWithLatestHighestDateText = {
                shouldShowWithLatestHighestDateTextState.value = it
            },
        )
    }
}
