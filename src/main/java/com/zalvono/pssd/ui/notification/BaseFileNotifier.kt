/*
 * Gives notifier subclasses shared helpers: a lazily fetched system NotificationManager, a
 * notification-permission check that depends on API level, string resource lookup, and promotion
 * of a CoroutineWorker to foreground.
 */
package com.zalvono.pssd.ui.notification

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.annotation.StringRes
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import com.zalvono.pssd.util.PermissionUtil
import com.zalvono.sylibx.applog.core.SyLog

open class BaseFileNotifier(open val appContext: Context) {
    private val permissions = arrayOf(
        Manifest.permission.POST_NOTIFICATIONS
    )

    protected val notificationManager: NotificationManager by lazy {
        appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    }

    protected fun hasPermission(): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions report it
        // as granted.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) true
        else PermissionUtil.hasPermission(appContext, permissions)
    }

    protected fun string(@StringRes id: Int): String {
        return appContext.getString(id)
    }

    protected suspend fun setForegroundSafely(worker: CoroutineWorker, foregroundInfo: ForegroundInfo) {
        // ForegroundServiceStartNotAllowedException exists only from API 31, so it is caught only
        // in that branch. There a refused start is logged and swallowed, so the worker keeps
        // running without foreground status, while any other exception still propagates.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            worker.setForeground(foregroundInfo)
        } else {
            try {
                worker.setForeground(foregroundInfo)
            } catch (e: ForegroundServiceStartNotAllowedException) {
                SyLog.e("throw ForegroundServiceStartNotAllowedException in ${worker.javaClass.simpleName}, e: $e")
            }
        }
    }
}
