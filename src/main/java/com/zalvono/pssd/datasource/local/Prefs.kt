/*
 * Keeps app settings in the app's private SharedPreferences file, which is named after the
 * package, through static helpers on a companion object. Each getter opens that file from the
 * application context and reads one key with a fixed default, and each setter writes one key with
 * apply(). Backup config, connection config and device health are stored as Gson JSON strings,
 * while the rest are plain booleans and strings. The companion also declares DataStore preference
 * keys that none of the helpers here read or write.
 */
package com.zalvono.pssd.datasource.local

import android.content.Context
import android.content.SharedPreferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.zalvono.pssd.datasource.remote.device_health.DeviceHealthData
import com.zalvono.pssd.util.Utils
import timber.log.Timber

class Prefs {
    companion object {
        private const val TAG = "Prefs"
        private const val KEY_BACKUP = "backup"
        private const val KEY_BACKUP_RULE = "rule"
        private const val KEY_CONNECTION = "connection"
        private const val KEY_WIZARD_DONE = "wizard_done"
        private const val KEY_UUID = "uuid"
        private const val KEY_PREVIOUS_RESUME_STATUS = "previous_resume_status"
        private const val KEY_HAS_SHOWN_UPLOAD_POPUP_HINT = "has_shown_upload_popup_hint"
        private const val KEY_REMOTE_BACKUP_FOLDER = "remote_backup_folder"
        private const val KEY_REMOTE_BACKUP_DEFAULT = "remote_backup_default"
        private const val KEY_DEVICE_HEALTH = "device_health"
        /**
         * Several of these names match SharedPreferences keys above, such as
         * "remote_backup_folder" and "connection", but DataStore keeps its values in its own file,
         * so a value written through one store is not seen by the readers of the other.
         */
        val SORTING_RULE = stringPreferencesKey("sorting_rule")
        val CACHE_LIMIT = longPreferencesKey("cache_limit")
        val REMOTE_BACKUP_FOLDER = stringPreferencesKey("remote_backup_folder")
        val CONNECTION = stringPreferencesKey("connection")
        val MERGE_PHOTO_ENABLE = booleanPreferencesKey("merge_photo_enable")
        val HAS_MERGE_PHOTO_BUBBLE_SHOWN = booleanPreferencesKey("has_merge_photo_bubble_shown")
        val IS_REORG_MEDIA_BY_DATE_SUPPORTED = booleanPreferencesKey("is_reorg_media_by_date_supported")
        val HAS_YEAR_MONTH_FOLDER_GUIDE_SHEET_SHOWN = booleanPreferencesKey("has_year_month_folder_guide_sheet_shown")
        val REORG_MEDIA_STATE = stringPreferencesKey("reorg_media_state")
        val REORG_WORK_ID = stringPreferencesKey("reorg_work_id")
        val HAS_FOCUS_BACKUP_NOTICE_DIALOG_SHOWN = booleanPreferencesKey("has_focus_backup_notice_dialog_shown")
        val DONT_SHOW_AGAIN_NOTIFICATION_PERMISSION_DIALOG = booleanPreferencesKey("dont_show_again_notification_permission_dialog")

        private val keyList: MutableList<String?> = mutableListOf()

        init {
            keyList.add(KEY_BACKUP)
        }

        /**
         * get shared preferences from context
         */
        private fun getSharedPreference(context: Context): SharedPreferences {
            // Going through applicationContext keeps the returned preferences from holding an
            // Activity, and Android hands back the same cached instance for a given name, so
            // calling this on every read and write does not reopen the file.
            return context.applicationContext.getSharedPreferences(
                context.packageName,
                Context.MODE_PRIVATE
            )
        }

        fun getBackupConfig(context: Context): BackupConfig {
            val sharedPreference = getSharedPreference(context)
            val gson = Gson()
            // When nothing is stored, the default is a fresh BackupConfig() turned into JSON and
            // parsed back, so a missing key yields an equivalent BackupConfig instead of null;
            // malformed stored JSON makes Gson throw, and nothing here catches it.
            return gson.fromJson(
                sharedPreference.getString(
                    KEY_BACKUP,
                    gson.toJson(BackupConfig())
                ),
                BackupConfig::class.java
            )
        }

        fun saveBackupConfig(context: Context, config: BackupConfig) {
            // Any exception during serialization or writing is logged at info level and swallowed,
            // so the caller is never told a save failed and later reads return the previous value.
            try {
                val sharedPreferences = getSharedPreference(context)
                val editor = sharedPreferences.edit()
                val backupConfigStr = Gson().toJson(config)
                editor.putString(KEY_BACKUP, backupConfigStr)
                editor.apply()
            } catch (e: Exception) {
                Timber.tag(TAG).i(e.toString())
            }
        }

        @Deprecated(
            message = "Use DataStore instead",
            replaceWith = ReplaceWith(" ConfigRepository.getConnectionConfig()")
        )
        fun getConnectionConfig(context: Context): ConnectionConfig {
            val sharedPreference = getSharedPreference(context)
            val json = sharedPreference.getString(KEY_CONNECTION, null)
            // Only an absent key falls back to ConnectionConfig.DEFAULT; a stored string is parsed
            // as is, and a parse error reaches the caller.
            return if (json == null) {
                ConnectionConfig.DEFAULT
            } else {
                Gson().fromJson(json, ConnectionConfig::class.java)
            }
        }

        fun saveWizardFlowDone(context: Context, done: Boolean) {
            val sharedPreferences = getSharedPreference(context)
            val editor = sharedPreferences.edit()
            editor.putBoolean(KEY_WIZARD_DONE, done)
            editor.apply()
        }

        fun getWizardDoneConfig(context: Context): Boolean {
            val sharedPreference = getSharedPreference(context)
            return sharedPreference.getBoolean(KEY_WIZARD_DONE, false)
        }

        /**
         * A new UUID is generated on every call but saved only when none is stored, so the first
         * saved value wins: the first call saves and returns A, and a later call generates B,
         * skips the save, and returns A.
         */
        fun genAndSaveUUID(context: Context): String {
            val uuid = Utils.getUUID()
            val sharedPreference = getSharedPreference(context)
            if (!hasUUID(context)) {
                saveUUID(context, uuid)
            }
            // apply() updates the in-memory map before returning, so a value saved just above is
            // already visible to this read; the elvis fallback only gives the generated value if
            // the read comes back null.
            return sharedPreference.getString(KEY_UUID, uuid) ?: uuid
        }

        private fun saveUUID(context: Context, uuid: String) {
            val sharedPreferences = getSharedPreference(context)
            val editor = sharedPreferences.edit()
            editor.putString(KEY_UUID, uuid)
            editor.apply()
        }

        fun hasUUID(context: Context): Boolean {
            val sharedPreference = getSharedPreference(context)
            return sharedPreference.contains(KEY_UUID)
        }

        private const val KEY_SHOW_SPEED_UP_BOTTOM_DRAWER = "show_speed_up_bottom_drawer"

        fun saveShowSpeedUpBottomDrawerConfig(context: Context, showAgain: Boolean) {
            val sharedPreferences = getSharedPreference(context)
            val editor = sharedPreferences.edit()
            editor.putBoolean(KEY_SHOW_SPEED_UP_BOTTOM_DRAWER, showAgain)
            editor.apply()
        }

        fun getShowSpeedUpBottomDrawerConfig(context: Context): Boolean {
            val sharedPreference = getSharedPreference(context)
            // The default is true, so the drawer counts as enabled until false has been saved.
            return sharedPreference.getBoolean(KEY_SHOW_SPEED_UP_BOTTOM_DRAWER, true)
        }

        /**
         * This flag is stored under the "previous_resume_status" key, so that string must stay
         * unchanged for values already saved on devices to keep being read.
         */
        fun saveBackupAtLeastOnce(context: Context, status: Boolean) {
            val sharedPreferences = getSharedPreference(context)
            val editor = sharedPreferences.edit()
            editor.putBoolean(KEY_PREVIOUS_RESUME_STATUS, status)
            editor.apply()
        }

        fun hasBackupAtLeastOnce(context: Context): Boolean {
            val sharedPreference = getSharedPreference(context)
            return sharedPreference.getBoolean(KEY_PREVIOUS_RESUME_STATUS, false)
        }

        fun saveHasShownUploadPopupHint(context: Context, hasShown: Boolean) {
            val sharedPreferences = getSharedPreference(context)
            val editor = sharedPreferences.edit()
            editor.putBoolean(KEY_HAS_SHOWN_UPLOAD_POPUP_HINT, hasShown)
            editor.apply()
        }

        fun getHasShownUploadPopupHint(context: Context): Boolean {
            val sharedPreference = getSharedPreference(context)
            return sharedPreference.getBoolean(KEY_HAS_SHOWN_UPLOAD_POPUP_HINT, false)
        }

        @Deprecated(
            message = "Use DataStore instead",
            replaceWith = ReplaceWith(" ConfigRepository.getRemoteBackupFolder()")
        )
        fun getRemoteBackupFolderPath(context: Context): String {
            // A missing key yields an empty string rather than null, so callers must treat "" as
            // no folder set.
            return getSharedPreference(context).getString(KEY_REMOTE_BACKUP_FOLDER, "").toString()
        }

        fun saveDefaultRemoteBackupPath(context: Context, path: String) {
            val editor = getSharedPreference(context).edit()
            editor.putString(KEY_REMOTE_BACKUP_DEFAULT, path)
            editor.apply()
        }

        fun getDefaultRemoteBackupPath(context: Context): String {
            // As with the folder path, an unset default path comes back as an empty string.
            return getSharedPreference(context).getString(KEY_REMOTE_BACKUP_DEFAULT, "").toString()
        }

        fun saveDeviceHealth(context: Context, deviceHealthData: DeviceHealthData?) {
            try {
                val editor = getSharedPreference(context).edit()
                // Passing null to putString removes the key, so saving null data clears the stored
                // health and makes getDeviceHealth return null afterwards.
                val deviceHealthStr = if (deviceHealthData == null)
                    null
                else
                    Gson().toJson(deviceHealthData)
                editor.putString(KEY_DEVICE_HEALTH, deviceHealthStr)
                editor.apply()
            } catch (e: Exception) {
                Timber.tag(TAG).i(e.toString())
            }
        }

        fun getDeviceHealth(context: Context): DeviceHealthData? {
            val sharedPreference = getSharedPreference(context)
            val deviceHealthStr = sharedPreference.getString(KEY_DEVICE_HEALTH, null)
            // A missing or cleared key gives null, while a stored string that fails to parse
            // throws out of Gson, because unlike the save there is no catch here.
            return if (deviceHealthStr == null)
                null
            else {
                Gson().fromJson(deviceHealthStr, DeviceHealthData::class.java)
            }
        }
    }
}
