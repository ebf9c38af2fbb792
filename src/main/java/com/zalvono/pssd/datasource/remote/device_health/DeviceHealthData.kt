/*
 * Holds a device's storage health as read from JSON by Gson: sizes in KB, GB display strings that
 * default to "---", percentage used and warnings. The raw status string stays private and is
 * exposed only through healthStatus.
 */
package com.zalvono.pssd.datasource.remote.device_health

import com.google.gson.annotations.SerializedName

data class DeviceHealthData(
    @SerializedName("critial_warning")
    val critialWarning: List<String>? = null,
    @SerializedName("free_size_in_gb_display")
    val freeSizeInGbDisplay: String? = "---",
    @SerializedName("free_size_in_kb")
    val freeSizeInKb: Long? = null,
    @SerializedName("percentage_used")
    val percentageUsed: Long? = null,
    @SerializedName("status")
    private val status: String? = null,
    @SerializedName("total_size_in_kb")
    val totalSizeInKb: Long? = null,
    @SerializedName("total_size_in_gb_display")
    val totalSizeInGbDisplay: String? = "---",
    @SerializedName("used_size_in_gb_display")
    val usedSizeInGbDisplay: String? = "---",
) {
    /**
     * Has no backing field and is worked out on each read. The status is lowercased before
     * matching, so "Warning" gives WARNING. A null status or any other text, including "unknown",
     * falls through to UNKNOWN.
     */
    val healthStatus: HealthStatus
        get() = when (status?.lowercase()) {
            HealthStatus.GOOD.status -> {
                HealthStatus.GOOD
            }
            HealthStatus.NORMAL.status -> {
                HealthStatus.NORMAL
            }
            HealthStatus.WARNING.status -> {
                HealthStatus.WARNING
            }
            else -> {
                HealthStatus.UNKNOWN
            }
        }

    sealed class HealthStatus(
        val status: String,
    ) {
        object NORMAL : HealthStatus("normal")
        object GOOD : HealthStatus("good")
        object WARNING : HealthStatus("warning")
        object UNKNOWN : HealthStatus("unknown")
    }
}
