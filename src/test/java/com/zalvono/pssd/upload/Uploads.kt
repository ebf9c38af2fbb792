package com.zalvono.pssd.upload

import android.app.Activity
import android.net.Uri
import android.content.ContentProvider
import android.content.ClipData
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.children
import com.zalvono.pssd.R
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.share_extension.ShareExtensionActivity
import com.zalvono.pssd.ui.wizard.SplashActivity
import java.io.File
import java.io.FileNotFoundException
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

/** What the upload tests share: the agreement the app's way, files another app offers, waiting on the app. */
object Uploads {
    /** The privacy agreement as the user does it: the splash's agreement dialog, agreed. */
    fun agree() {
        val splash: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { Screens.idle(1) }
        Screens.click(splash.getString(R.string.str_gdpr_tos_btn_agree))
        shadowOf(splash.application).nextStartedActivity // the wizard the splash goes on to: not what these tests follow
        splash.finish()
    }

    /**
     * A file another app hands over: a content Uri of another app's provider, as a picker or a share sheet gives.
     * The provider hands out streams only (registered with Robolectric's resolver): the platform's file descriptors
     * (AssetFileDescriptor stream, close) need FileDescriptor internals this JDK 17 host keeps closed
     * without --add-opens java.base/java.io.
     */
    fun offered(name: String, bytes: ByteArray): Uri {
        Robolectric.setupContentProvider(OfferedFiles::class.java, OfferedFiles.AUTHORITY)
        // The phone's shared storage has room (1 GiB free), as the app checks before it copies an offered file.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 shl 18, 1 shl 18, 1 shl 18)
        val file = File(OfferedFiles.folder(), name).apply { writeBytes(bytes) }
        return Uri.parse("content://${OfferedFiles.AUTHORITY}/$name").also { uri ->
            shadowOf(RuntimeEnvironment.getApplication().contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        }
    }

    /** Another app shares [uris] (one: SEND, several: SEND_MULTIPLE) and the system starts the app's share target. */
    fun share(vararg uris: Uri): Activity {
        val intent = if (uris.size == 1) Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uris[0])
        else Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(uris.toList()))
        return Robolectric.buildActivity(ShareExtensionActivity::class.java, intent.setType("*/*")).setup().get()
    }

    /** The buttons of the front window that show only an icon (no text, no description), in reading order. */
    fun iconButtons(): List<SemanticsNode> = allNodes(WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }.takeLast(1))
        .filter { it.config.getOrNull(SemanticsActions.OnClick) != null && nodes(it).none(::labelled) }
        .sortedWith(compareBy({ it.boundsInWindow.top }, { it.boundsInWindow.left }))

    private fun allViews(windows: List<View>) =
        windows.flatMap { root -> generateSequence(listOf(root)) { views -> views.flatMap { (it as? ViewGroup)?.children?.toList().orEmpty() }.takeIf { it.isNotEmpty() } }.flatten() }

    private fun allNodes(windows: List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }) = allViews(windows)
        .filterIsInstance<ViewRootForTest>().flatMap { nodes(it.semanticsOwner.unmergedRootSemanticsNode) }

    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::nodes)
    private fun labelled(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.isNotBlank() } ||
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().any { it.isNotBlank() }

    /** The button captioned [label] (an icon-only button with its caption under it; captions may share one parent). */
    private fun buttonOf(label: String) = allNodes().filter { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        .firstNotNullOf { caption -> caption.parent?.let(::nodes)?.firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Role) == Role.Button &&
            n.boundsInWindow.bottom <= caption.boundsInWindow.top && caption.boundsInWindow.center.x in n.boundsInWindow.left..n.boundsInWindow.right } }

    /** A finger drags [from] onto the button captioned [label] that the drag brings up, and lets go there. */
    fun dragOnto(from: SemanticsNode, label: String) {
        val window = WindowManagerGlobal.getInstance().windowViews.last { it.isShown }
        val downTime = SystemClock.uptimeMillis()
        fun touch(action: Int, at: Offset) =
            window.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, at.x, at.y, 0)).also { Screens.idle(1) }
        val start = from.boundsInWindow.center
        touch(MotionEvent.ACTION_DOWN, start)
        touch(MotionEvent.ACTION_MOVE, start - Offset(0f, 100f))
        val target = buttonOf(label).boundsInWindow.center
        touch(MotionEvent.ACTION_MOVE, target)
        touch(MotionEvent.ACTION_UP, target)
    }

    /** Answers the picker [from] started with [uris], as the system's document picker returns a multiple choice. */
    fun pick(from: Activity, vararg uris: Uri): Intent {
        val picker = shadowOf(from).nextStartedActivityForResult
        shadowOf(from.application).nextStartedActivity // the same start, as the app's list of started activities holds it
        val data = Intent().apply {
            clipData = ClipData.newRawUri("picked", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        shadowOf(from).receiveResult(picker.intent, Activity.RESULT_OK, data)
        frame()
        return picker.intent
    }

    fun SemanticsNode.click() {
        config[SemanticsActions.OnClick].action!!()
        frame()
    }

    /** Lets the app work (main looper, its IO threads, the device stand-in) until [done] holds. */
    fun waitFor(what: String, seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Waited for $what; the screen shows ${Screens.lines()}" }
            frame()
            Thread.sleep(50)
        }
    }

    /** The looper's due work, then a frame's measure and layout of every Compose window (the host draws no frames). */
    @OptIn(ExperimentalComposeUiApi::class)
    fun frame() {
        Screens.idle()
        allViews(WindowManagerGlobal.getInstance().windowViews).filterIsInstance<ViewRootForTest>().forEach { it.measureAndLayoutForTest() }
        Screens.idle()
    }
}

/** Another app's files, served by name (name and size, then the bytes as a stream; no file descriptors, see offered). */
class OfferedFiles : ContentProvider() {
    companion object {
        const val AUTHORITY = "com.example.files"
        fun folder() = File(RuntimeEnvironment.getApplication().filesDir, "../other-app").apply { mkdirs() }
    }

    private fun file(uri: Uri) = File(folder(), uri.lastPathSegment!!)
    override fun onCreate() = true
    override fun getType(uri: Uri) = "application/octet-stream"
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException("streams only")
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
