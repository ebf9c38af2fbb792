/*
 * Logs each activity's lifecycle steps through SyLog at info level, as the activity's simple class
 * name followed by the step, for example "MainActivity resumed". It runs only once registered with
 * the Application.
 */
package com.zalvono.pssd.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.zalvono.sylibx.applog.core.SyLog

/** Writes each activity's lifecycle steps to the app log. */
class PSSDActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    /**
     * Uses simpleName, so activities with the same simple name in different packages log the same
     * text.
     */
    private fun log(activity: Activity, step: String) = SyLog.i("${activity.javaClass.simpleName} $step")

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = log(activity, "created")
    override fun onActivityStarted(activity: Activity) = log(activity, "started")
    override fun onActivityResumed(activity: Activity) = log(activity, "resumed")
    override fun onActivityPaused(activity: Activity) = log(activity, "paused")
    override fun onActivityStopped(activity: Activity) = log(activity, "stopped")
    /**
     * Saving instance state is not logged.
     */
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = log(activity, "destroyed")
}
