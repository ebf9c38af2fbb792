package com.zalvono.pssd.lib.backup

sealed class BackupState {

    // Backup cannot start use.
    object Disabled : BackupState()

    // Backup is organizing items to get ready for the upload.
    object Organizing : BackupState()

    // Backup is suspended with temporary reason.
    class Suspended(val reason: BackupSuspendReason) : BackupState()

    //Backup is processing or could start at any moment.
    sealed class InProgress(open val progress: Progress) : BackupState() {
        /**
         * Both subclasses override progress, so it can be read on InProgress whichever one it is.
         */
        class BackingUp(override val progress: Progress) : InProgress(progress)
        class Paused(override val progress: Progress) : InProgress(progress)
    }

    // Backup has uploaded all items or there is no need to do anything.
    object Done : BackupState()

    fun isLocalFolderChooserAvailable(): Boolean {
        /**
         * Suspended and every InProgress state keep the chooser unavailable.
         */
        return this == Disabled || this == Done || this == Organizing
    }

    fun isBackupProcessing(): Boolean {
        // Paused counts as processing because it is an InProgress.
        return this is InProgress || this is Suspended
    }
}
