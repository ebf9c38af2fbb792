/*
 * Supplies companion-object dummy instances of the backup callback holders, with every callback
 * doing nothing, for callers that need a placeholder.
 */
@file:JvmName("BackupScreenCallbacksKt")

package com.zalvono.pssd.ui.backup

/**
 * Each read builds a new instance, since these are getters.
 */
val BackupStatusCallbacks.Companion.dummy: BackupStatusCallbacks
    get() = BackupStatusCallbacks(
        onDriveErrorNameInvalidCallback = {},
        onDriveErrorFilePathIssueCallback = {},
    )
val BackupSettingCallbacks.Companion.dummy: BackupSettingCallbacks
    get() = BackupSettingCallbacks(
        onUseCellularChangedCallback = {},
    )
val WizardBackupPageCallbacks.Companion.dummy: WizardBackupPageCallbacks
    get() = WizardBackupPageCallbacks(onUseCellularChangedCallback = {})
