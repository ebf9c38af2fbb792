// Photo backup settings kept in one SharedPreferences file; the effective folder set is recomputed from MediaStore.
package com.zalvono.syphotobackup.core.impl

import android.content.SharedPreferences
import com.zalvono.syphotobackup.core.BackupSettings
import com.zalvono.syphotobackup.core.BackupSettings.BackupSourceMode
import com.zalvono.syphotobackup.core.MediaPathHelper
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.core.SyPhotoBackup
import com.zalvono.syphotobackup.util.PBUtils

open class DefaultBackupSettings(protected val pref: SharedPreferences) : BackupSettings {

    private fun put(key: String, value: Boolean) = pref.edit().putBoolean(key, value).apply()

    private fun folders(key: String) = HashSet(pref.getStringSet(key, null) ?: emptySet())

    override fun isBackupActivated() = pref.getBoolean(ACTIVATED, false)

    override fun setBackupActivated(activated: Boolean) {
        put(ACTIVATED, activated)
        PBServiceManager.postActivated(activated)
    }

    override fun getBackupSourceMode(): BackupSourceMode =
        BackupSourceMode.valueOf(pref.getString(SOURCE_MODE, null) ?: BackupSourceMode.DCIM.name)

    override fun setBackupSourceMode(mode: BackupSourceMode) = pref.edit().putString(SOURCE_MODE, mode.name).apply()

    override fun isUploadWifiOnly() = pref.getBoolean(WIFI_ONLY, true)

    override fun setUploadWifiOnly(wifiOnly: Boolean) = put(WIFI_ONLY, wifiOnly)

    override fun isUploadPhotoOnly() = pref.getBoolean(PHOTO_ONLY, false)

    override fun setUploadPhotoOnly(photoOnly: Boolean) = put(PHOTO_ONLY, photoOnly)

    override fun isUploadChargeOnly() = pref.getBoolean(CHARGE_ONLY, false)

    override fun setUploadChargeOnly(chargeOnly: Boolean) = put(CHARGE_ONLY, chargeOnly)

    override fun getBackupCustomFolderSetExternal(): HashSet<String> = folders(CUSTOM_FOLDERS)

    override fun setBackupCustomFolderSetExternal(folders: Set<String>) =
        pref.edit().putStringSet(CUSTOM_FOLDERS, HashSet(folders)).apply()

    override fun isBackupCustomDCIMChecked() = pref.getBoolean(CUSTOM_DCIM, false)

    override fun setBackupCustomDCIMChecked(checked: Boolean) = put(CUSTOM_DCIM, checked)

    override fun refreshCurrentBackupFolderSet() {
        val (dcim, others) = PBUtils.categorizeAllFolders(SyPhotoBackup.context)
        val set = when (getBackupSourceMode()) {
            BackupSourceMode.DCIM -> dcim
            BackupSourceMode.ALL -> dcim + others
            BackupSourceMode.CUSTOM -> getBackupCustomFolderSetExternal() + if (isBackupCustomDCIMChecked()) dcim else emptySet()
        }
        pref.edit().putStringSet(CURRENT_FOLDERS, set).apply()
    }

    override fun getBackupFolderSetExternal(): Set<String> = folders(CURRENT_FOLDERS)

    override fun getAllExternalSourceSet(): MutableSet<String> =
        PBUtils.categorizeAllFolders(SyPhotoBackup.context).flatten().toMutableSet()

    override fun getSelectionCustomDisplayString() =
        getSelectionCustomDisplayString(isBackupCustomDCIMChecked(), getBackupCustomFolderSetExternal())

    override fun getSelectionCustomDisplayString(isDCIMSelected: Boolean, folders: Set<String>): String {
        val names = folders.filter { !isDCIMSelected || !PBUtils.isDCIMPath(it) }
            .map { MediaPathHelper.fromCustomizedPath(it).relativePath.trimEnd('/').substringAfterLast('/') }
            .sortedBy { it.lowercase() }
        val all = if (isDCIMSelected) listOf("DCIM") + names else names
        return if (all.size <= 2) all.joinToString(", ") else "${all[0]}, ${all[1]} (+${all.size - 2})"
    }

    private companion object {
        const val ACTIVATED = "backup_activated"
        const val SOURCE_MODE = "backup_source_mode"
        const val WIFI_ONLY = "upload_wifi_only"
        const val PHOTO_ONLY = "upload_photo_only"
        const val CHARGE_ONLY = "upload_charge_only"
        const val CUSTOM_FOLDERS = "custom_folder_set"
        const val CUSTOM_DCIM = "custom_dcim_checked"
        const val CURRENT_FOLDERS = "current_folder_set"
    }
}
