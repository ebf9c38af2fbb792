/*
 * Persists a connection configuration into preferences as JSON text when run as an edit transform.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.google.gson.Gson
import com.zalvono.pssd.datasource.local.ConnectionConfig
import com.zalvono.pssd.datasource.local.Prefs

internal class SaveConnectionConfigEdit(
    private val config: ConnectionConfig
) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        // A new Gson instance serializes the config on each call, so the stored value is a JSON
        // string that a reader must parse back.
        preferences[Prefs.CONNECTION] = Gson().toJson(config)
    }
}
