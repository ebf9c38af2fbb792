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
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.LocalDateTime
import java.time.ZoneId

/** The Photos tests' reading of the screens and their setup: photos on the device, the app agreed, paired and at Home. */
object Timeline {
    fun jpeg(stub: DeviceStub, path: String, color: Int, time: String) {
        val file = stub.rootFolder().resolve(path).apply { parentFile!!.mkdirs() }
        val bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        file.setLastModified(millis(time))
    }

    /**
     * A video of [seconds] of silence, as WAV under a video's name: ExoPlayer reads files by their content, and
     * Robolectric has no video decoder or drawing surface, while its AudioTrack takes PCM. Returns the file's bytes.
     */
    fun clip(stub: DeviceStub, path: String, seconds: Int, time: String): ByteArray {
        val pcm = 16000 * seconds // 8 kHz, 16-bit mono
        val bytes = ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()).putInt(36 + pcm).put("WAVEfmt ".toByteArray()).putInt(16)
            putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16).put("data".toByteArray()).putInt(pcm)
        }.array()
        stub.rootFolder().resolve(path).apply { parentFile!!.mkdirs(); writeBytes(bytes); setLastModified(millis(time)) }
        return bytes
    }

    private fun millis(time: String) = LocalDateTime.parse(time).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()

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

    /** Agreed, paired, a backup session on [backup] with its folder stored, then the Home screen. */
    fun home(stub: DeviceStub, backup: String): HomeActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { Screens.idle(1) }
        Screens.click(splash.getString(R.string.str_gdpr_tos_btn_agree))
        Device.pair(stub)
        runBlocking {
            val repository = GlobalContext.get().get<PSSDRepository>()
            repository.createSession(backup, false).first()
            repository.getBackupFolderPathFromSession(false).first() // stores the folder, as the backup wizard does
        }
        return Robolectric.buildActivity(HomeActivity::class.java).setup().get().also { settle() }
    }

}

/** A fresh process and device stand-in for each test class (each test needs a fresh process). */
@RunWith(RobolectricTestRunner::class)
abstract class PhotosTestBase {
    @Before
    fun startProcess() {
        Screens.startProviders()
        Screens.endInfiniteAnimations() // the merged format bubble is a Popup; spinners and the live photo icon turn
    }

    @After
    fun stopProcess() = Screens.stopProcess()

    @get:Rule
    val tmp = TemporaryFolder()
    protected lateinit var stub: DeviceStub
    protected val backup = "Mobile Backup/Phone/Photos"

    @Before
    fun startDevice() {
        stub = Device.start(tmp.newFolder("device"))
    }

    @After
    fun stopDevice() = stub.stop()
}
