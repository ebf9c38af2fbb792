package com.zalvono.pssd.ui.permission

import android.content.Context
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zalvono.pssd.util.PermissionUtil

/**
 * A helper class that decides whether to show a permission rationale dialog.
 * If ALL requested permissions are already granted, the callback passed to [request]
 * is called immediately without showing any UI. Otherwise, a rationale dialog
 * is shown first and the callback runs when the user continues.
 */
class PermissionRationaleHelper(
    context: Context,
    private val permissions: Array<String>,
    @DrawableRes internal val illustrationResId: Int,
    @StringRes internal val titleResId: Int,
    @StringRes internal val descResId: Int
) {

    /**
     * Holds the application context, so keeping this helper does not keep an Activity alive.
     */
    private val context = context.applicationContext
    private var onContinueCallback: () -> Unit = {}

    /**
     * Whether the rationale dialog is currently displayed.
     */
    internal val isDialogShown: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Request the permissions, showing the rationale dialog if needed.
     *
     * @param onContinue Called when the user taps "Continue" (or immediately
     *   if all permissions are already granted).
     */
    fun request(onContinue: () -> Unit) {
        // All granted: runs at once with no dialog, and the callback is not stored.
        if (PermissionUtil.hasPermission(context, permissions)) {
            onContinue()
            return
        }
        // A second request before Continue replaces the earlier callback, so only the latest one
        // runs.
        onContinueCallback = onContinue
        isDialogShown.value = true
    }

    /**
     * Called when the user taps the "Continue" button in the dialog.
     * Dismisses the dialog and invokes the stored callback.
     */
    internal fun onContinueClick() {
        // The dialog is hidden before the callback runs.
        isDialogShown.value = false
        val callback = onContinueCallback
        // Reset before invoking, so a repeated click does nothing. A request made from inside the
        // callback keeps its new callback.
        onContinueCallback = {}
        callback()
    }
}
