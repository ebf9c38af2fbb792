/*
 * Contract for reading and writing the log-setting and analytics on/off flags.
 */
package com.zalvono.pssd.datasource.repo

interface SettingsRepository {
    fun isLogSettingEnabled(): Boolean
    fun setLogSettingEnabled(value: Boolean)
    fun isAnalyticsEnable(): Boolean
    fun setAnalyticsEnable(value: Boolean)
}
