/*
 * Lists developer actions as preferences inflated from an XML resource, each wired in setupTools
 * to a click listener that runs one debug action and reports it by toast. A no-op data store is
 * installed so that value changes on this screen are not written anywhere. The actions cover
 * recording a test non-fatal exception, removing stored consent versions, and resetting the upload
 * hint flag. They also toggle the compatibility check interval, throw a test crash, and delete the
 * Glide cache directory on an IO coroutine through the injected path and file repositories.
 */
package com.zalvono.pssd.ui.developer

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import androidx.preference.Preference
import androidx.preference.PreferenceDataStore
import androidx.preference.PreferenceFragmentCompat
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.repo.FileHelperRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.util.CompatibilityChecker
import com.zalvono.pssd.util.UdcHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * @description Fragment for developer tools
 */
class DeveloperFragment : PreferenceFragmentCompat(), KoinComponent {
    /**
     * Koin's inject() resolves these lazily, on first access, which here is only when the cache is
     * cleared.
     */
    private val pathRepository: PathRepository by inject()
    private val fileHelperRepository: FileHelperRepository by inject()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.prefs_developer_tools)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate has already inflated the preference XML, which setupTools needs for
        // findPreference. Writes through the manager's data store then land in the no-op store.
        preferenceManager.preferenceDataStore = DoNothingPrefsDataStore()
        setupTools()
    }

    private fun setupTools() {
        // UDC test item: send non-fatal exception
        findPreference<Preference>(KEY_SEND_NON_FATAL)?.setOnPreferenceClickListener {
            // When UDC is disabled nothing is logged; only the toast appears.
            if (!UdcHelper.isEnabled()) {
                showMessage("UDC is NOT enabled")
            } else {
                UdcHelper.logException(TAG, "Debug", DebuggingTestException())
                showMessage("Non-fatal event is recorded : ${DebuggingTestException::class.java.simpleName}")
            }
            // Returning true tells the preference framework the click was handled.
            true
        }

        // UDC test item: delete UDC/Privacy related preferences
        findPreference<Preference>(KEY_DELETE_GDPR_INFO)?.setOnPreferenceClickListener {
            // Only the two version keys are removed from the "GDPR" file, and any other keys stay.
            // apply() writes the change asynchronously.
            requireContext().getSharedPreferences("GDPR", Context.MODE_PRIVATE)
                .edit()
                .apply {
                    remove("agree_udc_version")
                    remove("agree_privacy_version")
                    apply()
                }
            showMessage("GDPR info deleted")
            true
        }

        // Remove hint from upload page
        findPreference<Preference>(KEY_RESET_FIRST_UPLOAD_HINT)?.setOnPreferenceClickListener {
            // Stores false for the upload-hint-shown flag.
            Prefs.saveHasShownUploadPopupHint(requireContext(), false)
            showMessage("Upload hint reset")
            true
        }

        // Toggle compatibility check cold down between 0 and 30 sec
        findPreference<Preference>(KEY_COMPATIBILITY_CHECK_INTERVAL)?.let { preference ->
            fun showCompatibilityCheckInterval() {
                preference.summary =
                    "Current cold down : ${CompatibilityChecker.AUTO_CHECK_INTERVAL_MS / 1000} sec"
            }

            showCompatibilityCheckInterval()
            preference.setOnPreferenceClickListener { pref ->
                val (interval, message) = if (CompatibilityChecker.AUTO_CHECK_INTERVAL_MS == 0) {
                    30_000 to "Compatibility cold down changed to 30 sec"
                } else {
                    0 to "Compatibility cold down changed to 0 sec"
                }

                // Writes straight to the checker's shared field, so the new interval applies
                // process-wide until changed again.
                CompatibilityChecker.AUTO_CHECK_INTERVAL_MS = interval
                showCompatibilityCheckInterval()
                showMessage(message)
                true
            }
        }

        // Trigger fatal error
        findPreference<Preference>(KEY_TRIGGER_CRASH)?.setOnPreferenceClickListener {
            // The exception is thrown on the main thread from the click callback and isn't caught
            // here, so it ends the process.
            throw RuntimeException("Test Crash")
        }

        // Clear Glide Cache
        findPreference<Preference>(KEY_CLEAR_CACHE)?.setOnPreferenceClickListener {
            // Deletion runs on the IO dispatcher within the fragment's lifecycle scope, so it is
            // cancelled if the fragment is destroyed. The toast below is shown right after launch,
            // not after deletion finishes.
            lifecycleScope.launch(Dispatchers.IO) {
                clearGlideCache()
            }
            showMessage("Glide Cache Cleared")
            true
        }
    }

    /**
     * Resolves the cache directory from the path repository and hands it to the file helper for
     * recursive deletion.
     */
    internal fun clearGlideCache() {
        val glideCacheDir = pathRepository.getGlideCacheDirectoryFile()
        fileHelperRepository.deleteRecursively(glideCacheDir)
    }

    private fun showMessage(message: String) {
        // context is null once the fragment is detached, and then no toast is shown.
        context?.let {
            Toast.makeText(it, message, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        private const val TAG = "DeveloperFragment"

        private const val KEY_SEND_NON_FATAL = "send_non_fatal"
        private const val KEY_DELETE_GDPR_INFO = "delete_gdpr_info"
        private const val KEY_RESET_FIRST_UPLOAD_HINT = "reset_first_upload_hint"
        private const val KEY_COMPATIBILITY_CHECK_INTERVAL = "compatibility_check_interval"
        private const val KEY_TRIGGER_CRASH = "trigger_crash"
        private const val KEY_CLEAR_CACHE = "clear_cache"
    }

    /**
     * A dedicated type whose simple class name is echoed in the toast after the test event is
     * logged.
     */
    class DebuggingTestException : RuntimeException("Exception for debugging")

    /**
     * Ignores all writes so that preference changes here are not persisted
     */
    class DoNothingPrefsDataStore : PreferenceDataStore() {
        /**
         * Every put method is empty. The getters aren't overridden, so reads fall back to
         * PreferenceDataStore's defaults, which return the supplied default value.
         */
        override fun putString(key: String?, value: String?) {}
        override fun putStringSet(key: String?, values: Set<String>?) {}
        override fun putInt(key: String?, value: Int) {}
        override fun putLong(key: String?, value: Long) {}
        override fun putFloat(key: String?, value: Float) {}
        override fun putBoolean(key: String?, value: Boolean) {}
    }
}
