/*
 * Forwards each volume update to the callback given at construction.
 */
package com.zalvono.pssd.ui.lightbox

class VolumeDetector(private val onUpdateLatestVolume: () -> Unit) {

    fun updateLatestVolume() {
        onUpdateLatestVolume()
    }
}
