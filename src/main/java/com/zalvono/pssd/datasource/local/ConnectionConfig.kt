/*
 * Connection identity values are stored as JSON in preferences. Each field defaults to a
 * placeholder string, and DEFAULT, the all-placeholder instance, marks that no connection is set.
 */
package com.zalvono.pssd.datasource.local

import androidx.datastore.preferences.core.Preferences
import com.google.gson.Gson
import com.zalvono.pssd.old.pair.QRCodeResultObj

data class ConnectionConfig(
    val mobileId: String = "mobileId",
    val dsId: String = "dsId",
    val qcAlias: String = "qcAlias",
    val token: String = "token",
    val accessToken: String = "accessToken"
) {
    companion object {
        val DEFAULT = ConnectionConfig()

        /** The config stored as JSON under [Prefs.CONNECTION], or [DEFAULT] when none is stored. */
        fun fromPreferences(preferences: Preferences): ConnectionConfig =
            Gson().fromJson(preferences[Prefs.CONNECTION], ConnectionConfig::class.java) ?: DEFAULT
    }

    /**
     * Uses data-class equality, so a stored config whose fields all equal the placeholders also
     * counts as default.
     */
    fun isNotDefault() = this != DEFAULT

    /**
     * Builds a config from a scanned QR code result plus the given ids.
     */
    constructor(obj: QRCodeResultObj, mobileId: String, accessToken: String) : this(
        mobileId = mobileId,
        dsId = obj.dsId,
        qcAlias = obj.qcAlias,
        token = obj.token,
        accessToken = accessToken,
    )
}
