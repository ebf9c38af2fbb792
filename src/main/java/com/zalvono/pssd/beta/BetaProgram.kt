/*
 * Decides whether a beta build described in Firebase Remote Config should be offered, and opens
 * its Play testing or store page. init must run first: it binds the preferences store behind
 * isEnable, lastBetaProgramInfo and check, and activates fetched config. get parses the JSON under
 * one config key. check filters that JSON by the user's stored choices, then by checkInternal's
 * build rules, and returns the info only with VALID. openBetaProgram reads the config again to
 * pick the page.
 */
package com.zalvono.pssd.beta

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.google.firebase.remoteconfig.ConfigUpdate
import com.google.firebase.remoteconfig.ConfigUpdateListener
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigException
import com.google.gson.Gson
import com.zalvono.sylibx.applog.core.SyLog

object BetaProgram {
    var isEnable: Boolean
        get() = preferences.isEnableBetaProgram
        set(value) {
            preferences.isEnableBetaProgram = value
        }

    var lastBetaProgramInfo: BetaProgramInfo
        get() = preferences.lastBetaProgramInfo
        set(value) {
            preferences.lastBetaProgramInfo = value
        }

    private const val BETA_PROGRAM_URL_PREFIX = "https://play.google.com/apps/testing/"

    /**
     * Set only by init; reading isEnable, lastBetaProgramInfo or check before init throws because
     * this property is lateinit.
     */
    private lateinit var preferences: BetaProgramSharedPreferences

    fun init(context: Context) {
        preferences = BetaProgramSharedPreferences.getInstance(context.applicationContext)
        // Applies the last fetched values so get sees them; the listener repeats this for each
        // realtime update.
        FirebaseRemoteConfig.getInstance().activate()
        FirebaseRemoteConfig.getInstance().addOnConfigUpdateListener(object : ConfigUpdateListener {
            override fun onUpdate(configUpdate: ConfigUpdate) {
                FirebaseRemoteConfig.getInstance().activate()
            }

            override fun onError(error: FirebaseRemoteConfigException) {
                // Update errors are ignored
            }
        })
    }


    fun get(): BetaProgramInfo? {
        val key = getBetaProgramKey()
        val json = FirebaseRemoteConfig.getInstance().getString(key)
        // An absent key reads as an empty string and returns null without parsing; malformed JSON
        // is logged and also returns null.
        if (json.isNotEmpty()) {
            return try {
                val gson = Gson()
                gson.fromJson(json, BetaProgramInfo::class.java)
            } catch (e: Exception) {
                SyLog.e("getBetaProgramInfo info: $json error: ${e.message}", e)
                null
            }
        }
        return null
    }

    enum class CheckResult {
        NO_BETA_PROGRAM,
        NOT_ENABLE,
        NOT_SHOWN,
        NOT_VALID,
        VALID
    }

    fun check(ignoreUserPreference: Boolean): Pair<BetaProgramInfo?, CheckResult> {
        val betaProgramInfo = get()
            ?: return null to CheckResult.NO_BETA_PROGRAM

        // When ignoreUserPreference is true, both stored-choice checks are skipped. Otherwise
        // NOT_SHOWN fires when the stored info has the same code, since equality compares code
        // alone.
        if (ignoreUserPreference.not()) {
            if (preferences.isEnableBetaProgram.not()) {
                return null to CheckResult.NOT_ENABLE
            }
            if (preferences.lastBetaProgramInfo == betaProgramInfo) {
                return null to CheckResult.NOT_SHOWN
            }
        }

        return checkInternal(betaProgramInfo)
    }

    private fun checkInternal(betaProgramInfo: BetaProgramInfo): Pair<BetaProgramInfo?, CheckResult> {
        if (betaProgramInfo.activate.not()) {
            return null to CheckResult.NOT_VALID
        }
        // Only a beta with a version code above the installed one (361) is offered
        if (361 >= betaProgramInfo.code) {
            // For example, code 361 or lower is rejected here, while 362 goes on to the appInfo
            // checks.
            return null to CheckResult.NOT_VALID
        }
        val currentAppInfo = betaProgramInfo.appInfo
            ?: return null to CheckResult.NOT_VALID

        if (Build.VERSION.SDK_INT < currentAppInfo.minSDK) {
            return null to CheckResult.NOT_VALID
        }

        // Lowercasing makes matching ignore case. Device [arm64-v8a, armeabi-v7a] against config
        // [ARM64-V8A] shares one ABI and gives VALID, while an empty config abi list always gives
        // NOT_VALID here.
        val currentAbi = Build.SUPPORTED_ABIS.map {
            it.lowercase()
        }
        val availableAbi = currentAppInfo.abi.map {
            it.lowercase()
        }
        val result = currentAbi.intersect(availableAbi.toSet()).isEmpty()

        if (result) return null to CheckResult.NOT_VALID
        return betaProgramInfo to CheckResult.VALID
    }

    fun openBetaProgram(context: Context) {
        // A trailing .dev is stripped, so such a build opens the page of the package without it; a
        // missing handler is only logged.
        val appPackage = context.packageName.removeSuffix(".dev")
        val intent = getBetaProgramIntent(appPackage)

        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            SyLog.w("directToGooglePlay ActivityNotFoundException: ${e.message}", e)
        }
    }

    private fun getBetaProgramIntent(packageName: String): Intent {
        val betaProgramUrl = BETA_PROGRAM_URL_PREFIX + packageName
        val configUrl = get()?.appInfo?.openTestUrl ?: ""
        // The testing page opens only when openTestUrl equals the prefix plus package exactly. A
        // missing config or any other URL falls back to the store details page, limited to the
        // Play Store app by setPackage.
        return if (betaProgramUrl == configUrl) {
            Intent(Intent.ACTION_VIEW, Uri.parse(betaProgramUrl))
        } else {
            getDirectToGooglePlayIntent(packageName)
        }
    }

    private fun getDirectToGooglePlayIntent(packageName: String): Intent {
        return Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            setPackage("com.android.vending")
        }
    }

    private fun getBetaProgramKey(): String {
        return "android_beta_version_info"
    }
}
