/*
 * Immutable UI state for the merge-photo icon and its bubble; Default hides both.
 */
package com.zalvono.pssd.ui.lightbox

import androidx.compose.runtime.Immutable

@Immutable
data class MergePhotoIconState(
    val isVisible: Boolean,
    val isBubbleVisible: Boolean
) {
    companion object {
        val Default = MergePhotoIconState(
            isVisible = false,
            isBubbleVisible = false
        )
    }
}
