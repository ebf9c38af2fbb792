/*
 * State for the speed-up screen: either Default, which holds backup progress and status text, or
 * Error, which holds a message. Both carry the button's text.
 */
package com.zalvono.pssd.ui.speed_mode

sealed class SpeedUpUiState {
    data class Default(
        val statusDetailText: String,
        val isStatusDetailVisible: Boolean,
        val backupPercent: Float,
        val shouldUpdatePercent: Boolean,
        val backupStatusText: String,
        val buttonText: String,
    ) : SpeedUpUiState()

    data class Error(
        val errorMessage: String,
        val buttonText: String,
    ) : SpeedUpUiState()
}
