/*
 * Extends the default SharedPreferences-backed backup settings with a call that erases every
 * stored entry asynchronously.
 */
package com.zalvono.pssd.lib.backup

import android.content.SharedPreferences
import com.zalvono.syphotobackup.core.impl.DefaultBackupSettings

class BeeBackupSettings(pref: SharedPreferences) : DefaultBackupSettings(pref) {

    fun clearAllRecords() {
        pref.edit().clear().apply()
    }

}
