/*
 * Shows a non-cancelable alert telling the user the device is unpaired. Back presses and outside
 * taps do not close it, so its only button, which runs onCompleted, is the way out.
 */
package com.zalvono.pssd.util

import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.zalvono.pssd.R

class DialogUtils {
    companion object {
        fun showUnpaired(context: Context, onCompleted: () -> Unit) {
            AlertDialog.Builder(context, R.style.CustomAlertDialog)
                .setTitle(R.string.device_unpaired_title)
                .setMessage(R.string.device_unpaired_description)
                .setPositiveButton(R.string.pair_link_again) { _, _ -> onCompleted.invoke() }
                .setCancelable(false)
                .create()
                .show()
        }
    }
}
