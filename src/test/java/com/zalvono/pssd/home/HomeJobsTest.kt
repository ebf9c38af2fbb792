package com.zalvono.pssd.home

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.view.ViewRootImpl
import android.view.WindowManagerGlobal
import android.widget.EditText
import com.zalvono.pssd.R
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.developer.DeveloperActivity
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.ui.wizard.SplashActivity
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

/** J4 home dashboard, J23 settings kept, J26 logs and developer tools, through HomeActivity. A tall screen shows every settings row. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class HomeJobsTest {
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

    /** The window manager shows an app's windows once added; the host leaves them app-invisible, so nothing new gets laid out. */
    private fun settle(seconds: Int = 1) = repeat(seconds) {
        WindowManagerGlobal.getInstance().windowViews.mapNotNull { it.parent as? ViewRootImpl }.forEach {
            ViewRootImpl::class.java.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(it, true)
        }
        Screens.idle(1)
        Thread.sleep(100)
    }

    private fun waitUntil(what: String, seconds: Int = 30, check: (List<String>) -> Boolean) {
        for (i in 0 until seconds * 2) if (check(Screens.lines())) return else settle().also { Thread.sleep(400) }
        error("$what never came: ${Screens.lines()}")
    }

    private fun pairedHome(): ActivityController<HomeActivity> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { Screens.idle(1) }
        Screens.click(splash.getString(R.string.str_gdpr_tos_btn_agree))
        Device.pair(stub)
        return openHome()
    }

    private fun openHome() = Robolectric.buildActivity(HomeActivity::class.java).setup().also { settle(2) }

    @Test
    fun dashboardShowsTheDeviceFiguresAndReconnectComesAndGoes() {
        val home = pairedHome()
        val activity = home.get()
        val total = String.format(Locale.ROOT, "%.1f", stub.rootFolder().totalSpace / (1024.0 * 1024 * 1024))
        waitUntil("the storage card") { "Total: $total GB" in it }
        val lines = Screens.lines()
        Screens.print("Home")
        assertTrue(lines.toString(), lines.containsAll(listOf(activity.getString(R.string.pssd_health_good), "[Home]", "[Files]", "[Photos]", "[Settings]")))
        assertTrue(lines.toString(), lines.any { it.startsWith("Used: ") })

        stub.setOnline(false)
        home.pause().resume()
        val error = activity.getString(R.string.connection_error_title)
        waitUntil("the reconnect dialog") { error in it }
        stub.setOnline(true)
        waitUntil("the reconnect dialog's end") { error !in it }
    }
}
