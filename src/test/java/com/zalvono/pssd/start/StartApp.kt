package com.zalvono.pssd.start

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.wizard.SplashActivity
import com.zalvono.pssd.ui.wizard.WizardActivity
import com.zalvono.pssd.ui.wizard.WizardBackupActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The README's start command: starts the device stand-in, then the app from its launcher, and prints
 * what each screen shows as the app goes from the splash through the agreement to the wizard.
 * `-Dstart.decline=true` declines the agreement instead; `-Dstart.pair=true` goes on through the wizard's
 * custom setup and the QR scanner (the camera stand-in reads the device stand-in's pairing link) to the backup page,
 * then "Later" to the home dashboard.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class StartApp {
    @Before
    fun startProcess() = Screens.startProviders()

    @After
    fun stopProcess() = Screens.stopProcess()

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun start() {
        val stub = Device.start(tmp.newFolder("device"))
        println("=== Device stand-in at ${stub.baseUrl()}, pairing link: ${stub.pairingLink()}")
        try {
            val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivity::class.java)
            var activity: Activity = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
            Screens.print("SplashActivity")
            Screens.idle(1)
            Screens.print("SplashActivity, after its delay")
            val answer = if (System.getProperty("start.decline") == "true") R.string.lib_gdpr_decline else R.string.str_gdpr_tos_btn_agree
            Screens.click(activity.getString(answer))
            while (true) {
                activity = Screens.follow(activity) ?: break
                Screens.print(activity.javaClass.simpleName)
            }
            if (answer == R.string.str_gdpr_tos_btn_agree) assertEquals(WizardActivity::class.java, activity.javaClass)
            if (answer == R.string.str_gdpr_tos_btn_agree && System.getProperty("start.pair") == "true") {
                // The pairing step: custom setup, scan (camera allowed), the camera stand-in reads the device's QR code.
                shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
                for (button in listOf(R.string.custom_setup_title, R.string.welcome_scan_qrcode)) {
                    Screens.click(activity.getString(button))
                    activity = Screens.follow(activity)!!
                    Screens.print(activity.javaClass.simpleName)
                }
                Camera.scan(activity, stub.pairingLink())
                activity = Screens.follow(activity)!!
                Screens.print(activity.javaClass.simpleName + ", after pairing")
                assertEquals(WizardBackupActivity::class.java, activity.javaClass)
                Screens.click(activity.getString(R.string.later))
                activity = Screens.follow(activity)!!
                repeat(5) { Screens.idle(1); Thread.sleep(200) }
                Screens.print(activity.javaClass.simpleName + ", paired")
            }
        } finally {
            stub.stop()
        }
    }
}
