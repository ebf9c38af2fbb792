/*
 * Checks that codes the scanner or the device refuses leave the user on the scanner with an error
 * and no pairing. Three codes are scanned in turn into one scanner activity. The first is a link
 * to another host, the second has the stub's address and token but another ds_id, and the third is
 * the stub's own link. For each code the matching error must show, the scanner must stay open and
 * no config may be saved. No activity may start, and after the token is renewed a good scan must
 * reach the wizard's backup page.
 */
package com.zalvono.pssd.pair

import android.Manifest
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.old.pair.QRCodeScannerActivity
import com.zalvono.pssd.start.Camera
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.wizard.WizardBackupActivity
import devicestub.DeviceStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Codes the scanner or the device refuses show the scanner's error; a rescan still pairs. */
@RunWith(RobolectricTestRunner::class)
class PairCodeErrorsTest {
    @get:Rule
    val tmp = TemporaryFolder()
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
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @After
    fun stopProcess() = Screens.stopProcess()

    private val config get() = GlobalContext.get().get<ConfigRepository>()

    @Test
    fun refusedCodesShowTheScannersErrorAndARescanStillPairs() {
        val scanner = Robolectric.buildActivity(QRCodeScannerActivity::class.java).setup().get().also { Screens.idle() }
        // Returns a lambda rather than a Boolean, so the same check can be handed to Camera.scan
        // as its wait condition and also called at once with ().
        fun shows(message: Int) = { Screens.lines().contains(scanner.getString(message)) }
        // Only ds_id differs from the stub's own pairing link; the host, port and token are the
        // stub's.
        val others = "https://app.example/pair?qc_alias=${stub.hostAndPort()}&token=${stub.pairingToken()}&ds_id=other"
        for ((code, message) in listOf(
            "https://example.com/pair?qc_alias=x&token=y&ds_id=z" to R.string.error_invalid_qrcode,
            others to R.string.error_pairing_failed_connect_beedrive_failed,
            stub.pairingLink().also { stub.expirePairingToken() } to R.string.error_qrcode_expired,
        )) {
            // The scan waits on the error for this code to show.
            Camera.scan(scanner, code, shows(message))
            assertTrue("$code: ${Screens.lines()}", shows(message)())
            // Extra idle rounds give any late navigation or config write a chance to happen before
            // the checks below.
            Screens.idle(5)
            assertFalse(scanner.isFinishing)
            assertFalse(runBlocking { config.haveConfig() })
        }
        // peekNextStartedActivity leaves the queue untouched; null means none of the three refused
        // codes started an activity.
        assertNull(shadowOf(scanner.application).peekNextStartedActivity())

        // A fresh token makes pairingLink build a code the stub accepts again, in the same scanner
        // that showed the errors.
        stub.renewPairingToken()
        Camera.scan(scanner, stub.pairingLink())
        assertEquals(WizardBackupActivity::class.java, Screens.follow(scanner)!!.javaClass)
    }
}
