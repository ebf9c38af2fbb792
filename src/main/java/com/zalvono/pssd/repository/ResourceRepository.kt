/*
 * Gives callers app strings, formatted dates, dp-to-pixel conversion, GDPR agreement state and a
 * battery-optimization check, all backed by a held Context, so those callers need no Android
 * Context of their own.
 */
package com.zalvono.pssd.repository

import android.content.Context
import android.content.res.Resources
import androidx.annotation.StringRes
import com.zalvono.pssd.util.BatteryOptimizeUtil
import com.zalvono.pssd.util.DateUtil
import com.zalvono.sylibx.gdprhelper.GDPRHelper
import java.util.Date

class ResourceRepository(val context: Context) {
    fun getString(@StringRes resId: Int): String = context.getString(resId)

    fun getString(@StringRes resId: Int, vararg formatArgs: Any): String = context.getString(resId, *formatArgs)

    fun isGDPRAgreed(): Boolean {
        return GDPRHelper.getAgreementInfo(context).isAgreed()
    }

    fun dp2px(dp: Float): Float {
        // Example: with a density of 2.0, 16dp becomes 32px.
        return dp * context.resources.displayMetrics.density
    }

    fun getDateTimeString(date: Date): String {
        return DateUtil.getDateTimeString(context, date)
    }

    fun shouldShowBatteryOptimizeDialog(photoBackupEnabled: Boolean): Boolean {
        return BatteryOptimizeUtil.shouldShowBatteryOptimizeDialog(context, photoBackupEnabled)
    }

    fun getScreenWidth(): Int {
        // Reads the system Resources rather than the context's, so the width comes from the
        // display metrics in pixels, independent of the context.
        return Resources.getSystem().displayMetrics.widthPixels
    }
}
