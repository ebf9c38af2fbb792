/*
 * Backs each flag with a static helper: SyLogUi for logging, UdcHelper for analytics, which needs
 * the given context.
 */
package com.zalvono.pssd.datasource.repo

import android.content.Context
import com.zalvono.pssd.util.UdcHelper
import com.zalvono.sylibx.applog.ui.SyLogUi

class SettingsRepositoryImpl(
        private val context: Context,
) : SettingsRepository {

    override fun isLogSettingEnabled(): Boolean = SyLogUi.isLogSettingEnabled()

    override fun setLogSettingEnabled(value: Boolean) = SyLogUi.setSettingEnabled(value)

    override fun isAnalyticsEnable(): Boolean= UdcHelper.isEnabled(context)

    override fun setAnalyticsEnable(value: Boolean) {
        // The value is first passed through changePrefsChangedResult, and that result is stored as
        // the user's choice rather than the raw flag.
        UdcHelper.setEnabledByUser(context,UdcHelper.changePrefsChangedResult(value))
    }
}
