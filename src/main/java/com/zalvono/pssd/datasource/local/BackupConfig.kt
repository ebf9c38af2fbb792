/*
 * A mutable data class of backup preferences, defaulting to backup off, no cellular, the "stop"
 * conflict strategy and the DCIM source. isIdenticalTo compares every field, but the custom source
 * path counts only when the argument's source mode is custom.
 */
package com.zalvono.pssd.datasource.local

import com.zalvono.syphotobackup.core.BackupSettings

data class BackupConfig(
    var backupEnable: Boolean = false,
    var useCellular: Boolean = false,
    var doNotBackupVideos: Boolean = false,
    var conflictFilesStrategy: String = DEFAULT_CONFLICT_ACTION,
    var backupSourceMode: BackupSettings.BackupSourceMode = BackupSettings.BackupSourceMode.DCIM,
    var remoteBackupRootPath: String = "_default",
    var backupCustomerSource: String = "",
    var shouldAutoOrganizeYearMonthFolder: Boolean = false
) {
    /**
     * Unlike the data-class equals, this ignores a differing backupCustomerSource outside custom
     * mode. For example, two DCIM configs with sources "a" and "b" are identical. The modes must
     * match anyway, so checking only the argument's mode gives the same result either way.
     */
    fun isIdenticalTo(tempBackupConfig: BackupConfig): Boolean {
        // The custom source only matters when the other config uses a custom source mode
        if (tempBackupConfig.backupSourceMode.isCustom && this.backupCustomerSource != tempBackupConfig.backupCustomerSource) return false
        return this.backupEnable == tempBackupConfig.backupEnable
                && this.useCellular == tempBackupConfig.useCellular
                && this.doNotBackupVideos == tempBackupConfig.doNotBackupVideos
                && this.conflictFilesStrategy == tempBackupConfig.conflictFilesStrategy
                && this.backupSourceMode == tempBackupConfig.backupSourceMode
                && this.remoteBackupRootPath == tempBackupConfig.remoteBackupRootPath
                && this.shouldAutoOrganizeYearMonthFolder == tempBackupConfig.shouldAutoOrganizeYearMonthFolder
    }

    fun isBackupFolderCustom() = backupSourceMode.isCustom

    companion object {
        /**
         * Allowed values of conflictFilesStrategy. The field is a plain String, so nothing
         * enforces that only these are set.
         */
        const val STOP = "stop"
        const val OVERWRITE = "overwrite"
        const val AUTO_RENAME = "autorename"
        const val VERSION = "version"
        private const val DEFAULT_CONFLICT_ACTION = STOP
    }
}
