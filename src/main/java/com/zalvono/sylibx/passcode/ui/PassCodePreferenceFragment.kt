/*
 * Shows the pass-code settings screen and keeps its rows in step with the stored pass-code state.
 * onCreate looks up the preferences, attaches listeners and calls updateUI. updateUI shows or
 * removes the change, expiration and biometric rows based on PassCodeSettings.passCodeEnable and
 * biometric support. Flipping the enable switch never writes the value directly:
 * onPreferenceChange opens PassCodeActivity to turn the code on or off. A later change to the
 * "passcode_enable" key in the default shared preferences calls updateUI again. The listener added
 * in onCreate is removed in onDestroy.
 */
package com.zalvono.sylibx.passcode.ui

import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.Preference.OnPreferenceChangeListener
import androidx.preference.Preference.OnPreferenceClickListener
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.PreferenceScreen
import androidx.preference.TwoStatePreference
import com.zalvono.sylibx.passcode.R
import com.zalvono.sylibx.passcode.ui.PassCodeActivity.Actions
import com.zalvono.sylibx.passcode.utils.PassCodeSettings
import com.zalvono.sylibx.passcode.utils.PassCodeUtils
import com.zalvono.sylibx.ui.style.InsetsHelper
import com.zalvono.sylibx.ui.style.InsetsHelper.Direction

class PassCodePreferenceFragment :
    PreferenceFragmentCompat(),
    OnPreferenceChangeListener,
    OnSharedPreferenceChangeListener {

    companion object {
        const val TAG = "PassCodePreferenceFragment"
    }

    /**
     * Held from onCreate so the same Preference objects can be removed from and re-added to the
     * screen; each is null if the XML has no matching key.
     */
    private var prefPassCodeEnable: TwoStatePreference? = null
    private var prefBiometricEnable: TwoStatePreference? = null
    private var prefPassCodeChange: Preference? = null
    private var prefPassCodeExpiration: ListPreference? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs onCreatePreferences, so the screen is inflated before the
        // findPreference calls below.
        super.onCreate(savedInstanceState)

        // start checking preference
        val activity = activity ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)!!
        // Paired with the unregister call in onDestroy on the same default preferences.
        prefs.registerOnSharedPreferenceChangeListener(this)

        // pass code enable
        prefPassCodeEnable = findPreference<TwoStatePreference>("passcode_enable")?.also {
            // Changes to this switch are rejected in onPreferenceChange and sent to
            // PassCodeActivity instead.
            it.onPreferenceChangeListener = this
        }

        // change pass code password
        prefPassCodeChange = findPreference<Preference>("passcode_change")
            ?.apply {
                onPreferenceClickListener = OnPreferenceClickListener {
                    // The result of openPassCodeActivity becomes the click's handled flag.
                    PassCodeUtils.openPassCodeActivity(
                        activity,
                        Actions.EDIT_OLD_PASS_CODE
                    )
                }
            }

        // pass code expiration step
        prefPassCodeExpiration = findPreference<ListPreference>("passcode_expiration")?.apply {
            // entry is the label for the stored value, so the summary shows the current step
            // before any change.
            summary = entry
            // Qualified because inside apply, this is the ListPreference.
            onPreferenceChangeListener = this@PassCodePreferenceFragment
        }

        // fingerprint enable
        prefBiometricEnable = findPreference<TwoStatePreference>(
            "passcode_fingerprint_enable"
        )
            ?.apply {
                summary = getString(
                    R.string.passcode_use_biometric_to_unlock,
                    getString(R.string.app_name)
                )
            }
        // Shows or hides the dependent rows to match the stored state before the screen is first
        // drawn.
        updateUI()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = listView
        InsetsHelper.applyWindowInsets(recyclerView, Direction.BOTTOM or Direction.HORIZONTAL)
    }

    fun promoteBiometricUnlock() {
        val preferenceScreen = preferenceScreen
        // Returns null when the row has been removed from the screen, so the dialog only appears
        // while the pass code is on and biometrics are supported.
        val touchIdPreference = preferenceScreen.findPreference<TwoStatePreference>(
            "passcode_fingerprint_enable"
        )
        if (touchIdPreference != null && !touchIdPreference.isChecked) {
            val title = getString(R.string.passcode_allow_biometrics_unlock_title)
            val message = getString(R.string.passcode_allow_biometrics_unlock_message,
                getString(R.string.app_name))

            AlertDialog.Builder(touchIdPreference.context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.passcode_enable) { _, _ ->
                    touchIdPreference.isChecked = true
                }
                .setNegativeButton(R.string.passcode_dont_allow, null)
                .create()
                .show()
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.preference_configure_passcode, rootKey)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the biometric row reflects the current stored state and device
        // support each time the screen returns.
        checkFingerprintVisible()
    }

    private fun checkFingerprintVisible() {
        val preferenceScreen = preferenceScreen
        val passCodeEnable = PassCodeSettings.passCodeEnable
        setFingerprintPreferences(preferenceScreen, passCodeEnable && PassCodeUtils.isSupportBiometric())
    }

    override fun onDestroy() {
        super.onDestroy()
        val activity = activity ?: return
        val prefs = PreferenceManager.getDefaultSharedPreferences(activity)!!
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    private fun updateUI() {
        val preferenceScreen = preferenceScreen
        val passCodeEnable = PassCodeSettings.passCodeEnable
        // Needed because changes made through the switch are rejected, so it is synced from the
        // stored value here.
        prefPassCodeEnable?.isChecked = passCodeEnable
        setOtherPreferences(preferenceScreen, passCodeEnable)
    }

    private fun setOtherPreferences(screen: PreferenceScreen, show: Boolean) {
        prefPassCodeChange?.let {
            if (show) {
                screen.addPreference(it)
            } else {
                screen.removePreference(it)
            }
        }
        prefPassCodeExpiration?.let {
            if (show) {
                screen.addPreference(it)
            } else {
                screen.removePreference(it)
            }
        }
        // The biometric row needs both an enabled pass code and device support; hiding the other
        // rows always hides it too.
        setFingerprintPreferences(screen, show && PassCodeUtils.isSupportBiometric())
    }

    private fun setFingerprintPreferences(screen: PreferenceScreen, show: Boolean) {
        prefBiometricEnable?.let {
            if (show) {
                screen.addPreference(it)
            } else {
                screen.removePreference(it)
            }
        }
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String?) {
        // Other keys, including the expiration and biometric ones, do not change which rows are
        // shown.
        if ("passcode_enable" == key) {
            updateUI()
        }
    }

    private fun onPassCodeEnableClick(): Boolean {
        // Opens the flow that reverses the current state: TURN_OFF when enabled, TURN_ON when
        // disabled.
        val action = if (PassCodeSettings.passCodeEnable) {
            Actions.TURN_OFF
        } else {
            Actions.TURN_ON
        }
        return PassCodeUtils.openPassCodeActivity(activity, action)
    }

    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        return if (preference is ListPreference) {
            // Maps the chosen value back to its label, e.g. a value at position 1 of entryValues
            // gives entries[1] as the summary.
            val index = preference.findIndexOfValue(newValue as String)
            preference.summary = preference.entries[index]
            true
        } else {
            // pass code enable
            // apply and sync viewing value
            // because preference value is NOT changed automatically
            onPassCodeEnableClick()
            // Returning false keeps the switch unchanged; it only flips when updateUI sees the
            // stored value change.
            false
        }
    }
}
