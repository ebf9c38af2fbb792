package com.zalvono.pssd.ui.wizard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import com.zalvono.pssd.R
import com.zalvono.pssd.old.pair.QRCodeScannerActivity
import com.zalvono.pssd.ui.backup.PermissionNoticeDialogHelper
import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.util.PermissionUtil
import com.zalvono.pssd.util.Utils

/**
 * Camera permission must be fully granted before QRCodeScannerActivity is opened from this screen.
 */
class Wizard2Activity : BaseBeeDriveActivity() {
    companion object {
        fun openActivity(context: Context) {
            val intent = Intent(context, Wizard2Activity::class.java)
            context.startActivity(intent)
        }
    }

    // Permission Dialog
    private val permissionDialogHelper by lazy {
        PermissionNoticeDialogHelper(
            PermissionUtil.cameraPermissions,
            R.string.permission_request,
            R.string.permission_need_camera
        ) {
            Utils.openAppPermissionSetting(this)
        }
    }
    /**
     * Registered as a property initializer because androidx requires result launchers to be
     * registered before the activity reaches STARTED.
     */
    internal val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        // Handle permission results
        if (PermissionUtil.areAllGranted(permissions)) {
            QRCodeScannerActivity.startActivity(this)
        } else {
            // We should show system dialog or the app setting alert!!
            val showSystemPermissionDialog = PermissionUtil.shouldShowSystemDialog(
                this,
                permissionDialogHelper.permissions
            )
            with(permissionDialogHelper) {
                showPermissionNoticeDialog(!showSystemPermissionDialog)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        setContent {
            Wizard2UI(
                object : Wizard2Contract {
                    override fun goToNext() {
                        // Moving on is gated on the same permission request, so the scanner never
                        // opens without camera access.
                        checkCameraPermission()
                    }

                    override fun checkCameraPermission() {
                        cameraPermissionLauncher.launch(PermissionUtil.cameraPermissions)
                    }
                },
                permissionDialogHelper
            )
        }
    }
}
