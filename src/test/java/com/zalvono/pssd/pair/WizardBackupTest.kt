/*
 * Checks the wizard's photo backup page after pairing. A first page is built and left with Later:
 * it must open Home, finish, and start no backup session on the stub. A second page sets a new
 * configuration with cellular on, the auto-organized remote folder and all source folders, and
 * then taps Start backup. Home must open, the stub's first session must target the device-named
 * folder, which must exist, and the saved backup config and the backup status flag must match the
 * choices. toggle finds a switch through Compose semantics, because the switch has no text of its
 * own.
 */
package com.zalvono.pssd.pair

import android.Manifest
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.wizard.WizardBackupActivity
import com.zalvono.pssd.util.PermissionUtil
import com.zalvono.pssd.util.Utils
import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.syphotobackup.core.BackupSettings
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
import devicestub.DeviceStub
import kotlinx.coroutines.runBlocking
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.shadows.ShadowChoreographer

/** The wizard's photo backup page after pairing. */
@RunWith(RobolectricTestRunner::class)
class WizardBackupTest {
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

    @Test
    fun startBackupWithTheChosenSettings() {
        // Granted before pairing and before either page is built, so Start backup does not stop at
        // a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*PermissionUtil.readExternalStoragePermissions, Manifest.permission.POST_NOTIFICATIONS)
        Device.pair(stub)
        val app = RuntimeEnvironment.getApplication()
        // The controller is kept rather than the activity, so the page can be driven through
        // pause, stop and destroy below.
        val later = Robolectric.buildActivity(WizardBackupActivity::class.java).setup().also { Screens.idle(1) }
        Screens.click(later.get().getString(R.string.later))
        // nextStartedActivity removes this intent from the queue, so the later peek for Home sees
        // only the start made by Start backup.
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(later.get().isFinishing)
        // The first page is torn down before the second is built.
        later.pause().stop().destroy()
        // keys.single() also asserts that exactly one phone is paired; a null destination for
        // session 0 means Later started no backup.
        assertNull(stub.sessionDestination(stub.pairedMobiles().keys.single(), 0))

        val page = Robolectric.buildActivity(WizardBackupActivity::class.java).setup().get()
        Screens.idle(1)
        Screens.click(page.getString(R.string.photo_backup_config_new))
        // The cellular row's switch is toggled through semantics, since the switch itself carries
        // no text for Screens.click.
        toggle(page.getString(R.string.photo_backup_config_use_cellular))
        Screens.click(page.getString(R.string.remote_backup_folder_title))
        val organize = page.getString(R.string.auto_organized_folder)
        // The deadline gives the folder dialog 10 seconds; the wait for Home below reuses it plus
        // 20 seconds, so that wait ends at most 30 seconds after this line.
        val deadline = System.currentTimeMillis() + 10_000
        // The folder dialog fills in after the tap, so the loop polls until the auto-organize text
        // appears before that switch is toggled.
        while (!Screens.lines().contains(organize) && System.currentTimeMillis() < deadline) { Screens.idle(); Thread.sleep(20) }
        toggle(organize)
        Screens.click(page.getString(R.string.common_ok))
        Screens.click(page.getString(R.string.backup_source_folder))
        Screens.click(page.getString(R.string.pb_source_all))
        // The chosen source shows as a bracketed entry, so the pick took effect on the page.
        assertTrue(Screens.lines().contains("[" + page.getString(R.string.pb_source_all) + "]"))

        // The button's spinner is an endless animation: frames stop, so the main looper can run idle.
        ShadowChoreographer.setPaused(true)
        Screens.click(page.getString(R.string.start_backup))
        // Start backup opens Home only after its work finishes, so this loop polls the queue
        // without removing anything from it.
        while (shadowOf(app).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline + 20_000) { Screens.idle(); Thread.sleep(20) }
        assertEquals(HomeActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(page.isFinishing)
        // The expected path is built from the device's name, which is the folder the page chose
        // for "Mobile Backup".
        val path = "Mobile Backup/" + Utils.getDeviceName(app) + "/Photos"
        assertEquals(path, stub.sessionDestination(stub.pairedMobiles().keys.single(), 0))
        // The stub must have created the destination folder in its root, not only recorded the
        // path.
        assertTrue(stub.rootFolder().resolve(path).isDirectory)
        val config = runBlocking { GlobalContext.get().get<ConfigRepository>().getBackupConfig() }
        // All five settings are compared as one list, so a failure prints every value at once.
        assertEquals(listOf(true, true, BackupSettings.BackupSourceMode.ALL, path, true),
            listOf(config.backupEnable, config.useCellular, config.backupSourceMode, config.remoteBackupRootPath, config.shouldAutoOrganizeYearMonthFolder))
        // The backup status manager must report the backup service as active after Start backup.
        assertEquals(true, GlobalContext.get().get<BackupStatusManager>().isServiceBackupActivatedLiveData.value)
    }

    /** Taps the switch in the row that shows [text], as the user does. */
    private fun toggle(text: String) {
        // A node counts as showing the text if its own Text property has an exact match or if any
        // of its descendants does.
        fun shows(n: SemanticsNode): Boolean = n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true || n.children.any(::shows)
        // Searches depth first for the first toggleable child whose siblings include a node
        // showing the text, so the switch and its label must be children of the same row node.
        fun find(n: SemanticsNode): SemanticsNode? = n.children.firstOrNull { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }
            ?.takeIf { n.children.any(::shows) } ?: n.children.firstNotNullOfOrNull(::find)
        // Collects every Compose root found in a view tree; a Compose root is returned as it is,
        // without descending into it.
        fun roots(v: View): List<ViewRootForTest> = if (v is ViewRootForTest) listOf(v) else if (v is ViewGroup) (0 until v.childCount).flatMap { roots(v.getChildAt(it)) } else emptyList()
        // Only shown windows are searched, so hidden windows are skipped; firstNotNullOf throws if
        // no row with this text has a switch.
        val switch = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.flatMap(::roots)
            .firstNotNullOf { find(it.semanticsOwner.unmergedRootSemanticsNode) }
        // The switch's OnClick semantics action is invoked directly, the same action a tap
        // triggers.
        switch.config[SemanticsActions.OnClick].action!!()
        // Lets the toggle's recomposition and any work it posts run before the next step reads the
        // screen.
        Screens.idle()
    }
}
