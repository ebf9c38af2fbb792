package com.zalvono.pssd.photos

import android.graphics.Bitmap
import android.graphics.Color
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.ui.wizard.SplashActivity
import devicestub.DeviceStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
class PhotosTimelineTest {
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

    private fun jpeg(file: File, color: Int, time: String) {
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        file.setLastModified(LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }

    /** Compose measures pending changes when a frame is drawn, and the host draws none: measure them as a frame would. */
    @OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
    private fun settle(seconds: Long = 1) {
        Screens.idle(seconds)
        fun layout(v: android.view.View) {
            if (v is androidx.compose.ui.platform.ViewRootForTest) v.measureAndLayoutForTest()
            else if (v is android.view.ViewGroup) for (i in 0 until v.childCount) layout(v.getChildAt(i))
        }
        android.view.WindowManagerGlobal.getInstance().windowViews.forEach { layout(it) }
        Screens.idle()
    }

    private fun waitFor(what: String, seconds: Int = 20, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + seconds * 1000L
        while (!check()) {
            if (System.currentTimeMillis() > deadline) error("$what: ${Screens.lines()}")
            Screens.idle(1); Thread.sleep(50)
        }
    }

    @Test
    fun explore() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { Screens.idle(1) }
        Screens.click(splash.getString(R.string.str_gdpr_tos_btn_agree))
        Device.pair(stub)
        val backup = "Mobile Backup/Phone/Photos"
        GlobalContext.get().get<PSSDRepository>().createSession(backup, false).let { runBlocking { it.first() } }.also { println("session $it") }
        jpeg(stub.rootFolder().resolve("$backup/IMG_1.jpg"), Color.RED, "2022-03-05T10:00")
        jpeg(stub.rootFolder().resolve("$backup/IMG_2.jpg"), Color.GREEN, "2022-03-05T11:00")
        jpeg(stub.rootFolder().resolve("$backup/IMG_3.jpg"), Color.BLUE, "2022-01-20T11:00")
        jpeg(stub.rootFolder().resolve("Other/IMG_4.jpg"), Color.YELLOW, "2021-07-10T09:00")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        Screens.idle(2)
        Screens.print("home")
        Screens.click(home.getString(R.string.tab_photos))
        repeat(5) { settle(); Thread.sleep(300) }
        Screens.print("photos")
        Screens.click(home.getString(R.string.tab_files))
        repeat(5) { settle(); Thread.sleep(300) }
        Screens.print("files")
        Screens.click(home.getString(R.string.tab_photos))
        repeat(5) { settle(); Thread.sleep(300) }
        Screens.print("photos again")
        Screens.click(home.getString(R.string.all_images))
        repeat(5) { settle(); Thread.sleep(300) }
        Screens.print("all")
    }
}
