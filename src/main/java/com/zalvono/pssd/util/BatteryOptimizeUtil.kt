package com.zalvono.pssd.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Check Battery Optimize
 */
object BatteryOptimizeUtil {
    /**
     * Set to true once the dialog has been shown, to avoid showing it multiple times.
     */
    var hasShownBatteryOptimizeDialog = false
        /**
         * Kept only in this object's memory and never persisted, so it resets when the process
         * restarts.
         */
        private set

    /**
     * shouldShowBatteryOptimizeDialog does not set the flag, so callers must call this after
     * showing the dialog.
     */
    fun setBatteryOptimizeDialogShown() {
        hasShownBatteryOptimizeDialog = true
    }

    /**
     * Check is shouldShowBatteryOptimizeDialog by backup state option and system battery optimize option.
     */
    fun shouldShowBatteryOptimizeDialog(context: Context, photoBackupEnabled: Boolean) =
        photoBackupEnabled && !hasShownBatteryOptimizeDialog && isBatteryOptimizationEnabled(context)

    /**
     * Check is battery optimize is on, or off
     */
    private fun isBatteryOptimizationEnabled(context: Context): Boolean {
        // A missing PowerManager yields false, which means no dialog is shown.
        return ContextCompat.getSystemService(context, PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == false
    }

    /**
     * Show Battery Optimize Setting Page
     */
    fun showBatteryOptimizationDialog(context: Context) {
        // This action needs a "package:" URI naming this app, or no request is shown.
        val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}"))
        context.startActivity(intent)
    }
}
