/*
 * Checks that a phone the device no longer knows is unpaired when it tries to start a backup. The
 * app is paired with a fresh stub, and the stub then drops every paired phone while the app keeps
 * its own config. The test opens the wizard's backup page, grants storage and notification
 * permissions, pauses frames and taps Start backup. pairAgain, defined in UnpairTest.kt, waits for
 * the unpaired dialog and returns the wizard it opens, and the stored config must be gone.
 */
package com.zalvono.pssd.pair

import android.Manifest
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.wizard.WizardActivity
import com.zalvono.pssd.ui.wizard.WizardBackupActivity
import com.zalvono.pssd.util.PermissionUtil
import devicestub.DeviceStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer

/** The device no longer knowing the phone ("not paired" answer to Start backup) unpairs it. */
@RunWith(RobolectricTestRunner::class)
class ForcedUnpairTest {
    @Before
    fun startProcess() = Screens.startProviders()

    @After
    fun stopProcess() = Screens.stopProcess()

    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var stub: DeviceStub

    @Before
    fun startDevice() {
        stub = Device.start(tmp.newFolder("device"))
    }

    @After
    fun stopDevice() = stub.stop()

    /**
     * A getter, so ConfigRepository is looked up in Koin's global context on each read, which
     * happens only after the test's setup has run.
     */
    private val config get() = GlobalContext.get().get<ConfigRepository>()

    @Test
    fun theDeviceForgettingThePhoneUnpairsIt() {
        Device.pair(stub)
        // The device forgets the phone while the app still holds its config, so the app learns of
        // the unpairing only from the device's answer to Start backup.
        stub.unpairAll()
        val page = Robolectric.buildActivity(WizardBackupActivity::class.java).setup().get()
        Screens.idle(1)
        // Granted on the built page's application before the tap, so the backup start does not
        // stop at a permission request.
        shadowOf(page.application).grantPermissions(*PermissionUtil.readExternalStoragePermissions, Manifest.permission.POST_NOTIFICATIONS)
        // The button's spinner is an endless animation: frames stop, so the main looper can run idle.
        ShadowChoreographer.setPaused(true)
        Screens.click(page.getString(R.string.start_backup))
        // The unpaired dialog's "Pair again" must lead back to the wizard's welcome page.
        assertEquals(WizardActivity::class.java, pairAgain(page).javaClass)
        // haveConfig is a suspend call, so runBlocking waits for its answer on the test thread.
        assertFalse(runBlocking { config.haveConfig() })
    }
}
