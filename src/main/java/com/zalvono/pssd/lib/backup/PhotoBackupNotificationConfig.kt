/*
 * Supplies the backup library's notification setup with the app name and backup icon, and builds
 * the intent used when a new source is found.
 */
package com.zalvono.pssd.lib.backup

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.wizard.WizardActivity
import com.zalvono.syphotobackup.core.NotificationConfig

class PhotoBackupNotificationConfig(private val context: Context) : NotificationConfig(R.string.app_name, R.drawable.ic_backup) {

    override fun getOnNewSourceFoundIntent(): Intent {
        // The intent restarts the task with WizardActivity as its root and carries a custom action
        // string that the wizard can check for.
        return Intent.makeRestartActivityTask(ComponentName(context, WizardActivity::class.java)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
            action = "pb_action_enter_view"
        }
    }
}
