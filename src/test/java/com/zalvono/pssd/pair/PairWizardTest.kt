/*
 * Walks through pairing as a new user does: the wizard's welcome page, the custom setup page, the
 * QR scanner, then a scan of the stub's pairing link. Each step follows the activity the previous
 * page started and checks its class. After the scan the scanner shows a pairing toast and
 * finishes, and the wizard's backup page opens with its Start backup button. The app must hold a
 * config whose qcAlias is the stub's loopback address, and the stub must list exactly one paired
 * phone.
 */
package com.zalvono.pssd.pair

import android.Manifest
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.old.pair.QRCodeScannerActivity
import com.zalvono.pssd.start.Camera
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.wizard.Wizard2Activity
import com.zalvono.pssd.ui.wizard.WizardActivity
import com.zalvono.pssd.ui.wizard.WizardBackupActivity
import devicestub.DeviceStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowToast

/** Pairing from the wizard's welcome page through the QR scanner. */
@RunWith(RobolectricTestRunner::class)
class PairWizardTest {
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
    fun scanThePairingCodeFromTheWizard() {
        // Idling after setup lets the welcome page finish drawing, so its button text is present
        // in Screens.lines() for the click.
        val welcome = Robolectric.buildActivity(WizardActivity::class.java).setup().get().also { Screens.idle() }
        Screens.click(welcome.getString(R.string.custom_setup_title))
        // The !! fails the test if the custom setup tap started no activity.
        val wizard2 = Screens.follow(welcome)!!
        assertEquals(Wizard2Activity::class.java, wizard2.javaClass)
        Screens.click(wizard2.getString(R.string.welcome_scan_qrcode))
        val scanner = Screens.follow(wizard2)!!
        assertEquals(QRCodeScannerActivity::class.java, scanner.javaClass)

        Camera.scan(scanner, stub.pairingLink())
        // The toast is checked right after the scan, before the next page is followed.
        assertEquals(scanner.getString(R.string.device_pairing), ShadowToast.getTextOfLatestToast())
        // The scanner finishes itself once the code is accepted, so Back does not return to it.
        assertTrue(scanner.isFinishing)
        val page = Screens.follow(scanner)!!
        assertEquals(WizardBackupActivity::class.java, page.javaClass)
        assertTrue(Screens.lines().containsAll(listOf(page.getString(R.string.photo_backup_title), "[" + page.getString(R.string.start_backup) + "]")))
        assertTrue(runBlocking { config.haveConfig() })
        assertEquals("127.0.0.1:" + stub.port(), runBlocking { config.getConnectionConfig() }.qcAlias)
        // A single scan must register exactly one phone on the stub.
        assertEquals(1, stub.pairedMobiles().size)
    }
}

