/*
 * Exposes the settings view model's status values to the status UI. The uploaded count and the
 * free-up-space flag are collected as Compose state, so they can only be read inside a composable.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState

class BackupStatusHandler(val viewModel: BackupSettingViewModel) {
    val hasConfigChanged: State<Boolean>
        get() = viewModel.hasConfigChanged

    val updateItemCount: State<Int>
        @Composable
        get() = viewModel.uploadedItemCount.collectAsState()

    @Composable
    fun isInFreeUpSpace(): State<Boolean> {
        return viewModel.isInFreeUpSpace.collectAsState()
    }
}
