// Plain stand-in for the maker's pass-code screen: no code is asked for; it stores the action's
// on/off state under "passcode_enable" and closes.
package com.zalvono.sylibx.passcode.ui

import android.app.Activity
import android.os.Bundle
import androidx.preference.PreferenceManager

class PassCodeActivity : Activity() {

    enum class Actions { EDIT_OLD_PASS_CODE, TURN_ON, TURN_OFF }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (intent.getSerializableExtra(EXTRA_ACTION)) {
            Actions.TURN_ON -> true
            Actions.TURN_OFF -> false
            else -> null
        }?.let { PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("passcode_enable", it).apply() }
        finish()
    }

    companion object {
        internal const val EXTRA_ACTION = "action"
    }
}
