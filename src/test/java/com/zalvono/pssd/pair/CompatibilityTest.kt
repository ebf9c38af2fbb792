/*
 * Checks that a device demanding a newer app makes the scanner's follow-up page show the update
 * dialog, and that the dialog's button opens the store. Before each test a device stub is started
 * in a temporary folder, the providers are started and the camera permission is granted; after
 * each test both are stopped. The test sets the stub's requirement, scans the stub's pairing link,
 * follows the activity the scanner starts, then taps update.
 */
package com.zalvono.pssd.pair

import android.Manifest
import com.zalvono.pssd.R
import com.zalvono.pssd.old.pair.QRCodeScannerActivity
import com.zalvono.pssd.start.Camera
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import devicestub.DeviceStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A device asking for a newer app gets the app's update dialog. */
@RunWith(RobolectricTestRunner::class)
class CompatibilityTest {
    @get:Rule
    val tmp = TemporaryFolder()
    /**
     * Set in startDevice before each test and stopped in stopDevice after it, so each test gets a
     * fresh stub and folder.
     */
    private lateinit var stub: DeviceStub

    @Before
    fun startDevice() {
        stub = Device.start(tmp.newFolder("device"))
    }

    @After
    fun stopDevice() = stub.stop()

    @Before
    fun startProcess() {
        Screens.startProviders()
        // Granted before any activity is built, so the scanner built in the test already holds the
        // permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun stopProcess() = Screens.stopProcess()

    @Test
    fun aDeviceAskingForANewerAppGetsTheUpdateDialog() {
        // Must run before the scan so the stub already demands a newer app when the scanner
        // reaches it; the two values are passed on as given.
        stub.setMobileCompatibility("4", "0")
        // setup() takes the activity through create, start and resume, and idle lets its posted
        // work run before anything is scanned.
        val scanner = Robolectric.buildActivity(QRCodeScannerActivity::class.java).setup().get().also { Screens.idle() }
        Camera.scan(scanner, stub.pairingLink())
        // follow returns the activity the scanner started; the !! fails the test here if the scan
        // started nothing.
        val page = Screens.follow(scanner)!!
        Screens.idle(1)
        val title = page.getString(R.string.error_mobile_beedrive_too_old_title)
        // The failure message carries the whole screen text, and button labels appear in
        // Screens.lines() wrapped in brackets.
        assertTrue(Screens.lines().toString(), Screens.lines().containsAll(listOf(title, "[" + page.getString(R.string.btn_update_beedrive) + "]")))
        Screens.click(page.getString(R.string.btn_update_beedrive))
        // The store's package is checked on the intent the tap queued; nextStartedActivity also
        // removes that intent from the queue.
        assertEquals("com.android.vending", shadowOf(page.application).nextStartedActivity.`package`)
        // The dialog stays on screen after the tap rather than closing.
        assertTrue(Screens.lines().contains(title))
    }
}
