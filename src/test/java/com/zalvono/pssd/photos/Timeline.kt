package com.zalvono.pssd.photos

import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.repository.PathRepository
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.ui.wizard.SplashActivity
import devicestub.DeviceStub
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId

/** The Photos tests' reading of the screens and their setup: photos on the device, the app agreed, paired and at Home. */
object Timeline {
    fun jpeg(stub: DeviceStub, path: String, color: Int, time: String) {
        val file = stub.rootFolder().resolve(path).apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        file.setLastModified(LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
    }

    /** Lets the app's work and Compose's layout (Screens.idle measures as a frame would) catch up. */
    fun settle(times: Int = 3) = repeat(times) {
        Screens.idle(1)
        Screens.idle()
        Thread.sleep(200)
    }

    fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!check()) {
            if (System.currentTimeMillis() > deadline) error("$what: ${Screens.lines()}")
            settle(1)
        }
    }

    fun nodes(): List<SemanticsNode> = mutableListOf<SemanticsNode>().also { out ->
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        fun find(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            else if (v is ViewGroup) for (i in 0 until v.childCount) find(v.getChildAt(i))
        }
        WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.forEach(::find)
    }

    /** The timeline's photo cells, newest first: the clickable cells that also take a long press. */
    fun cells() = nodes().filter { it.config.getOrNull(SemanticsActions.OnLongClick) != null }

    /** Agreed, paired, a backup session on [backup], then the Home screen. */
    fun home(stub: DeviceStub, backup: String): HomeActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { Screens.idle(1) }
        Screens.click(splash.getString(R.string.str_gdpr_tos_btn_agree))
        Device.pair(stub)
        runBlocking { GlobalContext.get().get<PSSDRepository>().createSession(backup, false).first() }
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { settle() }
    }

}
