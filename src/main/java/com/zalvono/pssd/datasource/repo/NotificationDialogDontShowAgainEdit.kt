/*
 * Saves the don't-show-again choice for the notification permission dialog, setting its
 * preferences key to the constructor value when invoked.
 */
package com.zalvono.pssd.datasource.repo

import androidx.datastore.preferences.core.MutablePreferences
import com.zalvono.pssd.datasource.local.Prefs

internal class NotificationDialogDontShowAgainEdit(private val dontShowAgain: Boolean) :
    suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(preferences: MutablePreferences) {
        preferences[Prefs.DONT_SHOW_AGAIN_NOTIFICATION_PERMISSION_DIALOG] = dontShowAgain
    }
}
