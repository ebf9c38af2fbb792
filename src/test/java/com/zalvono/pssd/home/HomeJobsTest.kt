/*
 * Drives HomeActivity through a paired session against a local DeviceStub: the storage card and
 * the reconnect dialog, a cache limit that survives a process restart, and the hidden tap sequence
 * on the version row that leads through the logs to the developer tools. Before each test the
 * content providers are registered and a fresh stub starts with the shared key; after each test
 * both are stopped. settle makes Compose windows visible so that later content gets laid out.
 * waitUntil polls Screens.lines() with settle until a check passes.
 */
package com.zalvono.pssd.home

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManagerGlobal
import android.widget.EditText
import androidx.compose.ui.platform.ViewRootForTest
import com.zalvono.pssd.R
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.developer.DeveloperActivity
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.ui.wizard.SplashActivity
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import com.zalvono.sylibx.applog.ui.SyLogActivity
import devicestub.DeviceStub
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Home dashboard, settings kept, logs and developer tools, through HomeActivity. A tall screen shows every settings row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class HomeJobsTest {
    @Before
    fun startProcess() {
        // Registered before Screens.startProviders so both providers exist before any activity is
        // built.
        Robolectric.setupContentProvider(SynoContextProvider::class.java, "com.zalvono.beedrive.synocontextprovider") // the manifest's other provider the jobs reach
        Screens.startProviders()
    }

    @After
    fun stopProcess() = Screens.stopProcess()

    @get:Rule
    val tmp = TemporaryFolder()
    private lateinit var stub: DeviceStub

    @Before
    fun startDevice() {
        // Each test gets a new device folder, but every test uses the same key file, which matches
        // the trust store the process loaded first.
        stub = DeviceStub.start(tmp.newFolder("device"), 0, sharedKey)
        // These JSSE properties make the default trust store the stub's own, so the app's HTTPS
        // calls accept the stub's certificate.
        System.setProperty("javax.net.ssl.trustStore", stub.trustStore().path)
        System.setProperty("javax.net.ssl.trustStorePassword", stub.trustStorePassword())
        System.setProperty("javax.net.ssl.trustStoreType", stub.trustStoreType())
    }

    @After
    fun stopDevice() = stub.stop()

    companion object {
        /** One server key for every test's stand-in: the process keeps the trust it first loaded. */
        private val sharedKey = java.io.File.createTempFile("device-key", ".p12").also { it.delete(); it.deleteOnExit() }
    }

    /**
     * The window manager shows an app's windows once added; the host leaves them app-invisible, so Compose, which lays
     * out while drawing, never lays out what it adds later (a new tab, a dialog). Compose windows are shown here.
     */
    private fun settle(seconds: Int = 1) = repeat(seconds) {
        // True when the view is a Compose root or has one anywhere below it, searched depth first.
        fun compose(v: View): Boolean = v is ViewRootForTest || v is ViewGroup && (0 until v.childCount).any { compose(v.getChildAt(it)) }
        // A top-level window view's parent is its ViewRootImpl; windows without one are skipped.
        WindowManagerGlobal.getInstance().windowViews.filter(::compose).mapNotNull { it.parent as? ViewRootImpl }.forEach {
            // Called by reflection with a primitive boolean parameter, so the window counts as
            // app-visible and Compose lays out and draws it.
            ViewRootImpl::class.java.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(it, true)
        }
        Screens.idle(1)
        Thread.sleep(100)
    }

    private fun waitUntil(what: String, seconds: Int = 30, check: (List<String>) -> Boolean) {
        // Two rounds per second of budget, each a settle of about 100 ms plus 400 ms, so the
        // default 30 gives 60 checks over roughly 30 s before the error lists what was on screen.
        for (i in 0 until seconds * 2) if (check(Screens.lines())) return else settle().also { Thread.sleep(400) }
        error("$what never came: ${Screens.lines()}")
    }

    /**
     * Agrees to the terms on the splash and pairs with the stub before opening Home, so Home
     * starts already paired.
     */
    private fun pairedHome(): ActivityController<HomeActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { Screens.idle(1) }
        Screens.click(splash.getString(R.string.str_gdpr_tos_btn_agree))
        Device.pair(stub)
        return openHome()
    }

    /**
     * setup() takes the activity to resumed; two settle rounds then let the first Compose frames
     * lay out.
     */
    private fun openHome() = Robolectric.buildActivity(HomeActivity::class.java).setup().also { settle(2) }

    @Test
    fun dashboardShowsTheDeviceFiguresAndReconnectComesAndGoes() {
        val home = pairedHome()
        val activity = home.get()
        // totalSpace is in bytes and is divided by 1024³, with one decimal place in Locale.ROOT so
        // the separator is always a dot; for example, 64,424,509,440 bytes gives "60.0".
        val total = String.format(Locale.ROOT, "%.1f", stub.rootFolder().totalSpace / (1024.0 * 1024 * 1024))
        waitUntil("the storage card") { "Total: $total GB" in it }
        val lines = Screens.lines()
        // Tab labels appear in brackets in Screens.lines(), while the health text appears bare.
        assertTrue(lines.toString(), lines.containsAll(listOf(activity.getString(R.string.pssd_health_good), "[Home]", "[Files]", "[Photos]", "[Settings]")))
        assertTrue(lines.toString(), lines.any { it.startsWith("Used: ") })

        stub.setOnline(false)
        // Pausing and resuming while the stub is offline makes Home check the connection again;
        // the test expects the error dialog to appear, and then to close by itself once the stub
        // is back online.
        home.pause().resume()
        val error = activity.getString(R.string.connection_error_title)
        waitUntil("the reconnect dialog") { error in it }
        stub.setOnline(true)
        waitUntil("the reconnect dialog's end") { error !in it }
    }

    @Test
    fun cacheLimitChosenIsKeptAfterARestart() {
        val activity = pairedHome().get()
        Screens.click("Settings")
        settle()
        Screens.click(activity.getString(R.string.cache_management))
        settle()
        // 500 MB is the limit shown before any choice is made.
        assertTrue(Screens.lines().toString(), "[500 MB]" in Screens.lines())
        Screens.click(activity.getString(R.string.used_cache_limit))
        settle()
        Screens.click("1 GB")
        // Waits until 500 MB is gone as well, so the new choice has replaced the old one instead
        // of being shown beside it.
        waitUntil("the new limit") { "[1 GB]" in it && "[500 MB]" !in it }

        Screens.stopProcess()
        // The stub keeps running and the splash and pairing are skipped, so 1 GB can only come
        // from what the app stored before the restart.
        startProcess()
        val again = openHome().get()
        Screens.click("Settings")
        settle()
        Screens.click(again.getString(R.string.cache_management))
        settle()
        assertTrue(Screens.lines().toString(), "[1 GB]" in Screens.lines())
    }

    @Test
    fun versionTappedThriceTogglesLogsWhichLeadToDeveloperTools() {
        val activity = pairedHome().get()
        Screens.click("Settings")
        settle()
        val logs = activity.getString(R.string.applog_str_logs)
        val version = activity.getString(R.string.version)
        assertTrue(Screens.lines().toString(), "[$logs]" in Screens.lines())
        // Taps one to three hide Logs, taps four and five change nothing, and the sixth shows Logs
        // again, so the toggle fires on every third tap.
        repeat(3) { Screens.click(version) }
        waitUntil("Logs hidden") { "[$logs]" !in it }
        repeat(2) { Screens.click(version) }
        settle()
        assertFalse("[$logs]" in Screens.lines())
        Screens.click(version)
        waitUntil("Logs shown") { "[$logs]" in it }

        Screens.click(logs)
        // The log screen is expected to be the activity started from Home; the !! fails the test
        // if nothing was started.
        val logScreen = Screens.follow(activity)!!
        assertEquals(SyLogActivity::class.java, logScreen.javaClass)
        Screens.click("Developer tools")
        var developer = Screens.follow(logScreen)!!
        assertEquals(DeveloperActivity::class.java, developer.javaClass)
        settle()
        // A wrong password brings a toast and finishes the developer screen, so the next attempt
        // has to open it again from the log screen.
        enterPassword("beedrive")
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast())
        assertTrue(developer.isFinishing)

        Screens.click("Developer tools")
        developer = Screens.follow(logScreen)!!
        enterPassword("BeeDrive")
        settle()
        assertTrue(Screens.lines().toString(), Screens.lines().containsAll(listOf("Send non-fatal event", "Trigger crash")))
    }

    private fun enterPassword(password: String) {
        // Depth-first search for the first EditText in a view tree.
        fun find(v: View): EditText? = v as? EditText ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // Only windows that are shown are searched, so a hidden window's field is never filled in.
        WindowManagerGlobal.getInstance().windowViews.firstNotNullOf { if (it.isShown) find(it) else null }.setText(password)
        Screens.click("OK")
        settle()
    }
}
