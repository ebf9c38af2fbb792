/*
 * Persists the user's beta opt-in flag and the last stored beta info, kept as Gson JSON, in one
 * private SharedPreferences file shared through a single instance.
 */
package com.zalvono.pssd.beta

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson

class BetaProgramSharedPreferences private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(
        KEY_BETA_PROGRAM_PREFERENCE, Context.MODE_PRIVATE
    )

    private val gson = Gson()

    companion object {
        const val KEY_BETA_PROGRAM_PREFERENCE = "beta_program_preference"
        const val KEY_BETA_PROGRAM_STATUS = "beta_program_status"
        const val KEY_BETA_PROGRAM_INFO = "beta_program_info"
        const val KEY_BETA_PROGRAM_CHECK = "beta_program_check"

        private var instance: BetaProgramSharedPreferences? = null

        fun getInstance(context: Context): BetaProgramSharedPreferences {
            // Returns the cached instance, or builds one from the application context under the
            // companion lock and caches it.
            return instance ?: synchronized(this) {
                BetaProgramSharedPreferences(
                    context.applicationContext
                ).also { instance = it }
            }
        }
    }

    var isEnableBetaProgram: Boolean
        get() = prefs.getBoolean(KEY_BETA_PROGRAM_STATUS, true)
        set(value) = prefs.edit().putBoolean(KEY_BETA_PROGRAM_STATUS, value).apply()

    var lastBetaProgramInfo: BetaProgramInfo
        get() {
            // A parse exception yields a default entry with code 0, which equals any stored or
            // remote entry whose code is also 0.
            return try {
                gson.fromJson(
                    prefs.getString(KEY_BETA_PROGRAM_INFO, ""),
                    BetaProgramInfo::class.java
                )
            } catch (e: Exception) {
                BetaProgramInfo()
            }
        }
        set(betaProgramInfo) = prefs.edit()
            .putString(KEY_BETA_PROGRAM_INFO, gson.toJson(betaProgramInfo))
            .apply()
}
