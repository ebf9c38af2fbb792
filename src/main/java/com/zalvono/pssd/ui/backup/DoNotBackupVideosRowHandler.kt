package com.zalvono.pssd.ui.backup

class DoNotBackupVideosRowHandler(handler: BackupSettingHelper.Main) {
    private val viewModel = handler.viewModel

    /**
     * Reads and writes go straight to the view model's current config.
     */
    var doNotBackupVideos: Boolean
        get() = viewModel.currentConfigDoNotBackupVideos
        set(open) {
            viewModel.switchDoNotBackupVideos(open)
        }
}
