// Plain stand-in for the maker's pass-code settings: reads the "passcode_enable" preference.
package com.zalvono.sylibx.passcode.utils

import androidx.preference.PreferenceManager
import com.zalvono.sylibx.passcode.PassCodeObserver

object PassCodeSettings {
    val passCodeEnable: Boolean
        get() = PreferenceManager.getDefaultSharedPreferences(PassCodeObserver.app).getBoolean("passcode_enable", false)
}
