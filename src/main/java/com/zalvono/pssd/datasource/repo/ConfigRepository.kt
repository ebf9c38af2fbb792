/*
 * Keeps the app's settings in two stores: a preferences DataStore for the connection, sorting
 * rule, cache limit, remote folder and several dialog flags, and the Prefs helper for the backup
 * config, wizard state, hint flags and default backup path. Writes to the DataStore are suspend
 * edits, and reads come back as Flows mapped from its data. One-shot getters take the first value
 * of those Flows. unPair returns both stores, plus the optional BeeBackupSettings, to their
 * starting values.
 */
package com.zalvono.pssd.datasource.repo

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStore
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.zalvono.pssd.datasource.local.BackupConfig
import com.zalvono.pssd.datasource.local.ConnectionConfig
import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.lib.backup.BeeBackupSettings
import com.zalvono.pssd.model.SortingDirection
import com.zalvono.pssd.model.SortingRule
import com.zalvono.pssd.model.SortingType
import com.zalvono.pssd.old.pair.QRCodeResultObj
import com.zalvono.pssd.util.SortingDirectionAdapter
import com.zalvono.pssd.util.SortingTypeAdapter
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** The app's one preferences DataStore (connection, sorting, cache limit, reorg state, ...). */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

class ConfigRepository(
    internal val context: Context,
    private val beeBackupSettings: BeeBackupSettings? = null,
) {
    // Both saveSortingRule and the sortingRule Flow use this instance, so the custom enum adapters
    // write and read the same JSON form. It is built on first use, at save time or when the Flow
    // is collected.
    internal val gson: Gson by lazy {
        GsonBuilder()
            .registerTypeAdapter(SortingType::class.java, SortingTypeAdapter())
            .registerTypeAdapter(SortingDirection::class.java, SortingDirectionAdapter())
            .create()
    }

    fun getBackupConfig(): BackupConfig {
        return Prefs.getBackupConfig(context)
    }

    // The focus (speed-up) backup mode is offered only while photo backup is turned on.
    val focusBackupModeEnable: Boolean
        get() = getBackupConfig().backupEnable

    // Saving a config with backup enabled also sets the backed-up-at-least-once flag. Saving one
    // with backup disabled leaves that flag as it is; only unPair clears it.
    fun saveBackupConfig(config: BackupConfig) {
        Prefs.saveBackupConfig(context, config)

        if (config.backupEnable) {
            saveBackupAtLeastOnce(true)
        }
    }

    // Suspends until the DataStore emits once, then returns that value as decoded by
    // ConnectionConfig.fromPreferences.
    suspend fun getConnectionConfig(): ConnectionConfig {
        return connection.first()
    }

    // Builds the stored config from the scanned QR result, a UUID that Prefs generates and saves,
    // and the access token. The result is written as JSON under Prefs.CONNECTION.
    suspend fun saveConnectionConfig(qrCodeResultObj: QRCodeResultObj, accessToken: String) {
        val config = ConnectionConfig(
            qrCodeResultObj,
            Prefs.genAndSaveUUID(context),
            accessToken
        )
        saveConnectionConfig(config)
    }

    // Uses a plain Gson without the sorting adapters. The JSON is read back by
    // ConnectionConfig.fromPreferences.
    private suspend fun saveConnectionConfig(config: ConnectionConfig) {
        getDataStore(context).edit { preferences ->
            preferences[Prefs.CONNECTION] = Gson().toJson(config)
        }
    }

    // Resets the sorting rule, backup config, connection, wizard state, the at-least-once and
    // focus-notice flags, the default backup path and Bee records. REMOTE_BACKUP_FOLDER, the cache
    // limit, the merge-photo keys and the hint flags kept in Prefs are left unchanged.
    suspend fun unPair() {
        resetSortingRule()
        Prefs.saveBackupConfig(context, BackupConfig())
        clearConnectionConfig()
        setWizardFlowDone(false)
        saveBackupAtLeastOnce(false)
        saveFocusBackupNoticeDialogShown(false)
        defaultRemoteBackupPath = ""
        clearSyPhotoBackupSettings()
    }

    // Writes ConnectionConfig.DEFAULT instead of removing the key, so haveConfig reads false after
    // unpairing.
    private suspend fun clearConnectionConfig() {
        val config = ConnectionConfig.Companion.DEFAULT
        saveConnectionConfig(config)
    }

    // Does nothing when the repository was built without BeeBackupSettings.
    private fun clearSyPhotoBackupSettings() {
        beeBackupSettings?.clearAllRecords()
    }

    fun setWizardFlowDone(done: Boolean) {
        Prefs.saveWizardFlowDone(context, done)
    }

    fun isWizardDone(): Boolean {
        return Prefs.getWizardDoneConfig(context)
    }

    fun getShowSpeedUpBottomDrawer(): Boolean {
        return Prefs.getShowSpeedUpBottomDrawerConfig(context)
    }

    fun saveShowSpeedUpBottomDrawer(showAgain: Boolean) {
        Prefs.saveShowSpeedUpBottomDrawerConfig(context, showAgain)
    }

    private fun saveBackupAtLeastOnce(status: Boolean) {
        Prefs.saveBackupAtLeastOnce(context, status)
    }

    fun hasBackupAtLeastOnce(): Boolean {
        return Prefs.hasBackupAtLeastOnce(context)
    }


    // True only once a connection other than ConnectionConfig.DEFAULT has been stored, for example
    // after saveConnectionConfig with a QR result.
    suspend fun haveConfig(): Boolean {
        return getConnectionConfig().isNotDefault()
    }

    fun getShownUploadPopupHint(): Boolean {
        return Prefs.getHasShownUploadPopupHint(context)
    }

    fun saveBackupUploadHintShown(hasShown: Boolean) {
        Prefs.saveHasShownUploadPopupHint(context, hasShown)
    }

    suspend fun setRemoteBackupFolder(destination: String) {
        getDataStore(context).edit { preferences ->
            preferences[Prefs.REMOTE_BACKUP_FOLDER] = destination
        }
    }

    // Returns "" if setRemoteBackupFolder has never been called.
    suspend fun getRemoteBackupFolderPath(): String {
        return remoteBackupFolder.first()
    }

    // Stored through Prefs, apart from the DataStore's REMOTE_BACKUP_FOLDER key. unPair sets it to
    // "".
    var defaultRemoteBackupPath: String
        get() = Prefs.getDefaultRemoteBackupPath(context)
        set(path) {
            Prefs.saveDefaultRemoteBackupPath(context, path)
        }

    suspend fun saveFocusBackupNoticeDialogShown(hasFocusedBackupNoticeDialogShown: Boolean) {
        getDataStore(context).edit { preferences ->
            preferences[Prefs.HAS_FOCUS_BACKUP_NOTICE_DIALOG_SHOWN] =
                hasFocusedBackupNoticeDialogShown
        }
    }

    suspend fun saveReorgMediaByDateSupported(supported: Boolean) {
        getDataStore(context).edit {
            it[Prefs.IS_REORG_MEDIA_BY_DATE_SUPPORTED] = supported
        }
    }

    suspend fun saveYearMonthFolderGuideSheetShown(hasYearMonthFolderGuideSheetShown: Boolean) {
        getDataStore(context).edit { preferences ->
            preferences[Prefs.HAS_YEAR_MONTH_FOLDER_GUIDE_SHEET_SHOWN] =
                hasYearMonthFolderGuideSheetShown
        }
    }

    suspend fun saveNotificationDialogDontShowAgain(dontShowAgain: Boolean) {
        getDataStore(context).edit { preferences ->
            preferences[Prefs.DONT_SHOW_AGAIN_NOTIFICATION_PERMISSION_DIALOG] = dontShowAgain
        }
    }

    suspend fun resetSortingRule() {
        saveSortingRule(SortingRule.default)
    }

    suspend fun saveSortingRule(sortingRule: SortingRule) {
        getDataStore(context).edit { preferences ->
            preferences[Prefs.SORTING_RULE] = gson.toJson(sortingRule)
        }
    }

    suspend fun saveCacheLimit(cacheLimit: Long) {
        getDataStore(context).edit { preferences ->
            preferences[Prefs.CACHE_LIMIT] = cacheLimit
        }
    }

    suspend fun saveMergePhotoEnable(enable: Boolean) {
        getDataStore(context).edit {
            it[Prefs.MERGE_PHOTO_ENABLE] = enable
        }
    }

    suspend fun saveMergePhotoBubbleShown(hasShown: Boolean) {
        getDataStore(context).edit {
            it[Prefs.HAS_MERGE_PHOTO_BUBBLE_SHOWN] = hasShown
        }
    }

    // Each Boolean Flow reads an absent key as false, because null == true is false.
    val hasFocusedBackupNoticeDialogShown: Flow<Boolean> = getDataStore(context).data
        .map { pref -> pref[Prefs.HAS_FOCUS_BACKUP_NOTICE_DIALOG_SHOWN] == true }

    val dontShowAgainNotificationDialog: Flow<Boolean> = getDataStore(context).data
        .map { pref -> pref[Prefs.DONT_SHOW_AGAIN_NOTIFICATION_PERMISSION_DIALOG] == true }

    val sortingRule: Flow<SortingRule> = getDataStore(context).data
        .map { pref ->
            val json = pref[Prefs.SORTING_RULE]
            // With no saved rule, json is null, and Gson returns null for a null string, so the
            // Flow yields SortingRule.default.
            return@map gson.fromJson(json, SortingRule::class.java) ?: SortingRule.default
        }

    /**
     * A missing cache limit reads as the default 500 MiB.
     */
    val cacheLimit: Flow<Long> = getDataStore(context).data
        .map { it[Prefs.CACHE_LIMIT] ?: 524288000L }

    // Emits "" until a folder is saved.
    val remoteBackupFolder: Flow<String> = getDataStore(context).data
        .map { it[Prefs.REMOTE_BACKUP_FOLDER] ?: "" }

    // Emits again on every DataStore change, including writes to unrelated keys.
    val connection: Flow<ConnectionConfig> = getDataStore(context).data
        .map { pref -> ConnectionConfig.fromPreferences(pref) }

    val mergePhotoEnable: Flow<Boolean> = getDataStore(context).data
        .map { it[Prefs.MERGE_PHOTO_ENABLE] == true }

    val hasMergePhotoBubbleShown: Flow<Boolean> = getDataStore(context).data
        .map { it[Prefs.HAS_MERGE_PHOTO_BUBBLE_SHOWN] == true }

    val isReorgMediaByDateSupported: Flow<Boolean> = getDataStore(context).data
        .map { it[Prefs.IS_REORG_MEDIA_BY_DATE_SUPPORTED] == true }

    val hasYearMonthFolderGuideSheetShown: Flow<Boolean> = getDataStore(context).data
        .map { it[Prefs.HAS_YEAR_MONTH_FOLDER_GUIDE_SHEET_SHOWN] == true }

    companion object {
        /**
         * Every read and write goes through the single context.dataStore delegate named
         * "settings", so all Flows here see each edit made by this class.
         */
        fun getDataStore(context: Context): DataStore<Preferences> = context.dataStore
    }
}
