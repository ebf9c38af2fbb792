// Plain stand-in for the maker's pass-code helpers.
package com.zalvono.sylibx.passcode.utils

import android.app.Activity
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import com.zalvono.sylibx.passcode.PassCodeObserver
import com.zalvono.sylibx.passcode.ui.PassCodeActivity

object PassCodeUtils {
    fun openPassCodeActivity(activity: Activity?, action: PassCodeActivity.Actions): Boolean {
        activity ?: return false
        activity.startActivity(Intent(activity, PassCodeActivity::class.java).putExtra(PassCodeActivity.EXTRA_ACTION, action))
        return true
    }

    @Suppress("DEPRECATION")
    fun isSupportBiometric() = PassCodeObserver.app.getSystemService(BiometricManager::class.java)
        ?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
}
