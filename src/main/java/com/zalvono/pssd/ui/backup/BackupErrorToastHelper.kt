/*
 * Turns a web API error into a short toast: a storage-shortage message when the error reports no
 * available storage, otherwise a network-instability message.
 */
package com.zalvono.pssd.ui.backup

import android.app.Activity
import android.widget.Toast
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.base.WebApiError

class BackupErrorToastHelper(val activity: Activity) {

    fun show(error: WebApiError?) {
        when {
            // A null error fails this check and falls through to the network message.
            error?.isNoAvailableStorage() == true -> {
                val message = activity.getString(R.string.error_remote_space_insufficient)
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
            else -> {
                val message = activity.getString(R.string.error_network_instability)
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
            }
        }
    }
}
