/*
 * Holds the beta entry that Gson reads from the remote JSON, with defaults for absent fields and
 * private setters so only deserialization fills them.
 */
package com.zalvono.pssd.beta

import com.google.gson.annotations.SerializedName

class BetaProgramInfo {
    @SerializedName("version")
    val version: String = "1.0.0"

    @SerializedName("code")
    var code: Int = 0
        private set

    @SerializedName("activate")
    var activate: Boolean = false
        private set

    @SerializedName("appInfo")
    var appInfo: AppInfo? = null
        private set

    /**
     * Equality compares code alone, so entries that differ only in version, activate or appInfo
     * count as the same beta.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is BetaProgramInfo) return false
        return code == other.code
    }

    override fun toString(): String {
        return "version= $version, code=$code, activate=$activate, appInfo=[\"minSDK\"=${appInfo?.minSDK}, \"abi\"=${appInfo?.abi}]"
    }

    class AppInfo {
        @SerializedName("minSDK")
        var minSDK: Int = 0
            private set

        @SerializedName("abi")
        val abi: List<String> = emptyList()

        @SerializedName("openTestUrl")
        val openTestUrl: String = ""
    }
}
