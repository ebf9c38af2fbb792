/*
 * Polls the music-stream volume every 100 ms while in composition and returns it as a
 * DeviceVolumeState whose previousVolume is the prior poll's reading. The AudioManager and the
 * state holder are remembered across recompositions, and each write to the state recomposes its
 * readers.
 */
package com.zalvono.pssd.ui.lightbox

import android.content.Context
import android.media.AudioManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

@Composable
fun rememberDeviceVolumeState(context: Context): DeviceVolumeState {
    val audioManager = remember {
        mutableStateOf(
            checkNotNull(
                ContextCompat.getSystemService(context, AudioManager::class.java)
            ) {
                "Can not get AudioManager in rememberDeviceVolumeState()"
            }
        )
    }
    // Starting with equal volumes keeps hasChanged false until a poll sees a different level.
    val deviceVolumeState = remember {
        val volume = audioManager.value.getVolume
        mutableStateOf(
            DeviceVolumeState(
                previousVolume = volume,
                volume = volume
            )
        )
    }

    // The loop restarts if context changes and is cancelled when the effect leaves composition.
    LaunchedEffect(context) {
        while (true) {
            deviceVolumeState.value = DeviceVolumeState(
                previousVolume = deviceVolumeState.value.volume,
                volume = audioManager.value.getVolume
            )

            // poll the volume every 100 ms
            delay(100L)
        }
    }
    return deviceVolumeState.value
}

private val AudioManager.getVolume: Float
    get() {
        val max = getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        val currentLevel = getStreamVolume(AudioManager.STREAM_MUSIC)

        // Normalises to a fraction; for example, level 5 of max 15 gives about 0.333.
        return currentLevel.toFloat() / max
    }
