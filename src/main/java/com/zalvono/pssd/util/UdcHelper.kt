/*
 * Gates Firebase Analytics and Crashlytics on user consent: collection is on only when a stored
 * preference flag and the GDPRHelper agreement are both true and isDebugBuild is false. init must
 * run first, because it creates the analytics instance that logEvent and the enable calls read. It
 * also registers the consent callbacks with GDPRHelper and applies the current consent to both
 * collectors. setEnabledByUser writes one value to the GDPR status, the preference and both
 * collectors, which keeps them in step. logException records non-fatal reports, and when no
 * throwable is given it builds a placeholder exception whose stack starts at the caller.
 */
package com.zalvono.pssd.util

import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import androidx.preference.PreferenceManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zalvono.pssd.R
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import com.zalvono.sylibx.gdprhelper.AppType
import com.zalvono.sylibx.gdprhelper.GDPRHelper

object UdcHelper {
    private const val PREF_KEY__ENABLE_SHARE_ANALYTICS = "enable_share_analytics"

    private val isDebugBuild: Boolean = false

    private val GDPR_APP_TYPE: AppType = AppType.global(R.string.firebase_display_name)

    /**
     * Set only by init; any call that reads it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics

    private val mCrashlytics: FirebaseCrashlytics by lazy {
        FirebaseCrashlytics.getInstance()
    }

    // if current app is updated (version is changed) ,
    // whether to promote user to agree udc policy once if udc agreement condition not met last time
    private const val GDPR_PROMOTE_AFTER_UPDATE = false

    private fun getPreferences(context: Context): SharedPreferences {
        return PreferenceManager.getDefaultSharedPreferences(context)
    }

    fun init(context: Context) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // Passes the current consent, a callback that re-reads isEnabled for a given context, and
        // a callback that maps a new consent value through changePrefsChangedResult.
        GDPRHelper.init(
            context,
            GDPR_APP_TYPE,
            isEnabled(context),
            { contextValue -> isEnabled(contextValue) }
        ) { enabled -> changePrefsChangedResult(enabled) }
        GDPRHelper.setShowDialogAfterUpdate(GDPR_PROMOTE_AFTER_UPDATE)

        val shouldEnabledAnalytics = isEnabled(context)
        enabledAnalyticsCollection(shouldEnabledAnalytics)
        enableCrashlyticsDataCollection(shouldEnabledAnalytics)
    }

    // Consent only takes effect outside debug builds
    fun changePrefsChangedResult(enabled: Boolean): Boolean {
        return !isDebugBuild && enabled
    }

    fun setEnabledByUser(context: Context, enabled: Boolean) {
        // The debug gate is applied before storing, so a debug build would save false even when
        // the user turns sharing on.
        val addedResult = !isDebugBuild && enabled
        GDPRHelper.setUdcStatus(context, addedResult)
        setPrefsRecordEnabled(context, addedResult)
        enableCrashlyticsDataCollection(addedResult)
        enabledAnalyticsCollection(addedResult)
    }

    fun isEnabled(context: Context? = null): Boolean {
        // Both sources must agree. A missing context falls back to SynoContextProvider, and with
        // no context at all the result is false.
        return !isDebugBuild && isPrefsRecordEnabled(context) && isGdprUdcAgreed(context)
    }

    // record if user changes preference udc on or off
    // by default not changes this value, so default is false
    private fun isPrefsRecordEnabled(context: Context?): Boolean {
        var contextCheck = context
        if (contextCheck == null) {
            contextCheck = SynoContextProvider.getOrNull()
            if (contextCheck == null) {
                return false
            }
        }
        return getPreferences(contextCheck)
            .getBoolean(PREF_KEY__ENABLE_SHARE_ANALYTICS, false)
    }

    private fun setPrefsRecordEnabled(context: Context, enable: Boolean) {
        getPreferences(context).edit().putBoolean(PREF_KEY__ENABLE_SHARE_ANALYTICS, enable)
            .apply()
    }

    // query gdpr udc preference agree or not
    private fun isGdprUdcAgreed(context: Context? = null): Boolean {
        var contextCheck = context
        if (contextCheck == null) {
            contextCheck = SynoContextProvider.getOrNull()
            if (contextCheck == null) {
                return false
            }
        }
        return GDPRHelper.getAgreementInfo(contextCheck).isAgreeUdc
    }

    fun logEvent(event: String, bundle: Bundle? = null) {
        mFirebaseAnalytics.logEvent(event, bundle)
    }

    private fun enabledAnalyticsCollection(enable: Boolean) {
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable)
    }

    fun logMessage(msg: String) {
        mCrashlytics.log(msg)
    }

    fun logStartServiceFail(extra: String? = null) {
        val msg = buildString {
            append("Start backup on fg by JOB_SERVICE")
            if (extra != null) append(": $extra")
        }
        // With extra "timeout", the message reads "Start backup on fg by JOB_SERVICE: timeout".
        logException("SyPhotoBackup", msg, null)
    }

    // For some silent failure, use this API to log exception to server.
    fun logException(tag: String, msg: String, tr: Throwable?) {
        mCrashlytics.setCustomKey("tag", tag)
        mCrashlytics.setCustomKey("msg", msg)
        // The throwable key is written only when tr is given. Otherwise a fresh ExceptionNonFatal
        // is trimmed so that its first frame points outside UdcHelper.
        val tagException = if (tr != null) {
            mCrashlytics.setCustomKey("throwable", tr.toString())
            tr
        } else {
            val throwable = ExceptionNonFatal()
            adjustStackTrace(throwable)
            throwable
        }
        mCrashlytics.recordException(tagException)
    }

    private fun enableCrashlyticsDataCollection(enable: Boolean) {
        if (enable) {
            // Clearing queued reports before turning collection on means reports gathered while
            // consent was off are dropped rather than uploaded.
            mCrashlytics.deleteUnsentReports()
        }
        mCrashlytics.setCrashlyticsCollectionEnabled(enable)
    }

    private fun adjustStackTrace(exception: Exception) {
        val stackTrace = exception.stackTrace
        for (i in stackTrace.indices) {
            // Skips leading frames whose class is exactly UdcHelper; nested classes such as
            // ExceptionNonFatal have a different name and stop the scan. Frames [UdcHelper,
            // UdcHelper, Worker] become [Worker], and if every frame is UdcHelper the trace stays
            // unchanged.
            if (stackTrace[i].className == UdcHelper::class.java.name) {
                continue
            }
            exception.stackTrace = stackTrace.drop(i).toTypedArray()
            break
        }
    }

    // recorded in place of a missing throwable
    class ExceptionNonFatal : Exception()
}
