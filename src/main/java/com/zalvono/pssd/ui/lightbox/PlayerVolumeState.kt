/*
 * Volume snapshot where exactly 0 means muted; switchMute requests the opposite.
 */
package com.zalvono.pssd.ui.lightbox

data class PlayerVolumeState(
    val volume: Float,
    val onSwitchMute: (Boolean) -> Unit,
) {
    val isMuted: Boolean
        get() = volume == 0f

    fun switchMute() {
        onSwitchMute(!isMuted)
    }
}
