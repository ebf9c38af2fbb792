/*
 * Holds a volume reading with the prior one to expose mute and change flags.
 */
package com.zalvono.pssd.ui.lightbox

data class DeviceVolumeState(
    private val previousVolume: Float,
    val volume: Float,
) {
    val isMuted: Boolean
        get() = volume == 0.0f

    val hasChanged: Boolean
        get() = previousVolume != volume
}
