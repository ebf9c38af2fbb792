// Plain stand-in for the crash reporter, which can't start without a Google project's app id here:
// it records and sends nothing.
package com.google.firebase.crashlytics

class FirebaseCrashlytics private constructor() {
    fun log(message: String) {}
    fun setCustomKey(key: String, value: String) {}
    fun recordException(throwable: Throwable) {}
    fun deleteUnsentReports() {}
    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {}

    companion object {
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance() = instance
    }
}
