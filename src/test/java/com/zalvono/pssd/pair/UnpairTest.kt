/*
 * Checks that unpairing from Settings clears the app's config, opens the wizard again and removes
 * the phone from the device. The test pairs with the stub, taps Unpair, confirms the description
 * dialog with OK and uses pairAgain to reach the wizard. It then polls the stub until it no longer
 * lists the phone. pairAgain is shared with ForcedUnpairTest. It waits for the unpaired dialog and
 * for the config to be cleared, taps "Pair again" and returns the started activity, with all three
 * waits sharing one 20-second deadline.
 */
package com.zalvono.pssd.pair

import android.app.Activity
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.settings.SettingsActivity
import com.zalvono.pssd.ui.wizard.WizardActivity
import devicestub.DeviceStub
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Unpairing from Settings. */
@RunWith(RobolectricTestRunner::class)
class UnpairTest {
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

    private val config get() = GlobalContext.get().get<ConfigRepository>()

    @Test
    fun unpairFromSettings() {
        Device.pair(stub)
        // The precondition is that exactly one phone is paired, so an empty map later can only
        // come from this unpairing.
        assertEquals(1, stub.pairedMobiles().size)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        Screens.idle(1)
        Screens.click(settings.getString(R.string.unpair))
        // The first tap shows a confirmation with the unpair description; nothing is unpaired
        // until OK is tapped.
        assertTrue(Screens.lines().contains(settings.getString(R.string.unpair_device_description)))
        Screens.click(settings.getString(R.string.common_ok))
        val wizard = pairAgain(settings)
        assertEquals(WizardActivity::class.java, wizard.javaClass)
        // The custom setup button appears in brackets, so the wizard shows its welcome page.
        assertTrue(Screens.lines().contains("[" + wizard.getString(R.string.custom_setup_title) + "]"))
        assertFalse(runBlocking { config.haveConfig() })
        // The app's config is already cleared at this point, but the stub's list is polled every
        // 20 ms for up to 20 seconds until the phone is gone.
        val deadline = System.currentTimeMillis() + 20_000
        while (stub.pairedMobiles().isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        // The exact comparison fails with the remaining entries printed if the 20 seconds ran out
        // first.
        assertEquals(emptyMap<String, String>(), stub.pairedMobiles())
    }
}

/** Waits for the unpaired dialog, taps "Pair again" and returns the wizard it opens. */
internal fun pairAgain(from: Activity): Activity {
    // The title is read from the caller's own activity, which is the one that shows the dialog.
    val title = from.getString(R.string.device_unpaired_title)
    // A single deadline covers all three waits below, so the whole helper gives up after 20
    // seconds in total, not 20 seconds per wait.
    val deadline = System.currentTimeMillis() + 20_000
    // Each round lets the main looper run and then sleeps 20 ms, so work finishing on other
    // threads can post its dialog.
    while (!Screens.lines().contains(title) && System.currentTimeMillis() < deadline) { Screens.idle(); Thread.sleep(20) }
    // The failure message carries the screen text if the dialog never appeared before the
    // deadline.
    assertTrue(Screens.lines().toString(), Screens.lines().contains(title))
    // Waits until the config is cleared as well, so "Pair again" is tapped only once the unpairing
    // has finished in the app.
    while (runBlocking { GlobalContext.get().get<ConfigRepository>().haveConfig() } && System.currentTimeMillis() < deadline) { Screens.idle(); Thread.sleep(20) }
    Screens.click(from.getString(R.string.pair_link_again))
    // peekNextStartedActivity leaves the intent queued, so follow below can still pick it up.
    while (shadowOf(from.application).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) { Screens.idle(1); Thread.sleep(20) }
    // The !! fails the test if the tap started nothing before the deadline.
    return Screens.follow(from)!!
}
