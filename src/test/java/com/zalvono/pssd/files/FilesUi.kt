package com.zalvono.pssd.files

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.zalvono.pssd.R
import com.zalvono.pssd.start.Device
import com.zalvono.pssd.start.Screens
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.ui.wizard.SplashActivity
import devicestub.DeviceStub
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The Files tab as a person uses it: what the helpers in start/ can't reach (icon-only buttons, long press, typing, scrolling). */
object FilesUi {
    lateinit var home: ActivityController<HomeActivity>

    /** Closes Home and opens it again on the Files tab, as a new launch does. */
    fun reopenHome(): Activity {
        home.pause().stop().destroy()
        home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        waitFor { shows(home.get().getString(R.string.pssd_health)) }
        showFilesTab(home.get())
        return home.get()
    }

    /** Agrees to the privacy terms on the splash, pairs with [stub] and opens the Files tab of Home. */
    fun openFilesTab(stub: DeviceStub): Activity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { Screens.idle(1) }
        Screens.click(splash.getString(R.string.str_gdpr_tos_btn_agree))
        shadowOf(splash.application).clearNextStartedActivities()
        Device.pair(stub)
        shadowOf(splash.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        home = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val home = home.get()
        waitFor { shows(home.getString(R.string.pssd_health)) }
        showFilesTab(home)
        return home
    }

    /** Taps the Files tab until its list shows (the first tap may come before the tabs are wired). */
    fun showFilesTab(home: Activity) {
        Screens.click(home.getString(R.string.tab_files))
        waitFor { shows(home.getString(R.string.sort_by_name)) || shows(home.getString(R.string.sort_by_size)) }
    }

    /** Another app on the phone that handles [filter] (a viewer, the system's Downloads). */
    fun installApp(context: Context, name: String, filter: IntentFilter) = shadowOf(context.packageManager).run {
        val app = ComponentName("com.example.$name", "com.example.$name.MainActivity")
        addActivityIfNotPresent(app)
        addIntentFilterForActivity(app, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** Polls the app (looper and the device stand-in's threads) until [done], for up to 30 s. */
    fun waitFor(done: () -> Boolean) {
        repeat(150) {
            Screens.idle(1)
            if (done()) return
            Thread.sleep(100)
        }
        error("Still not there: ${Screens.lines()}")
    }

    /** Whether some visible text or button shows [text]. */
    fun shows(text: String) = Screens.lines().any { it.removeSurrounding("[", "]") == text }

    /** The list's file and folder names as shown, top to bottom. */
    fun names(candidates: Collection<String>) = Screens.lines().map { it.removeSurrounding("[", "]") }.filter { it in candidates }.distinct()

    private fun nodes(): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach { walk(it) } }
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        WindowManagerGlobal.getInstance().windowViews.forEach { walk(it) }
        return out
    }

    private fun shows(n: SemanticsNode, text: String) = n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true

    /** Taps the icon-only button in the row that shows [text] (the row's "more" menu, the sheet's info); [last]: the last such row. */
    fun clickIconBeside(text: String, last: Boolean = false) {
        val rows = nodes().filter { shows(it, text) }.mapNotNull { it.parent }
        val row = (if (last) rows.lastOrNull() else rows.firstOrNull()) ?: error("Nothing shows \"$text\": ${Screens.lines()}")
        fun button(n: SemanticsNode): SemanticsNode? =
            if (n.config.getOrNull(SemanticsProperties.Role) == Role.Button) n else n.children.firstNotNullOfOrNull { button(it) }
        button(row)!!.config[SemanticsActions.OnClick].action!!()
        Screens.idle()
    }

    /** The floating "+" button of the Files tab: the icon-only button drawn after the list. */
    fun clickAddButton() {
        nodes().last { it.config.getOrNull(SemanticsProperties.Role) == Role.Button && it.config.getOrNull(SemanticsActions.OnClick) != null &&
            it.children.none { c -> c.config.getOrNull(SemanticsProperties.Text) != null } && it.boundsInRoot.width > 0 }
            .config[SemanticsActions.OnClick].action!!()
        Screens.idle()
    }

    /** Clicks the last thing that shows [text] (a dialog's button over a sheet item of the same name). */
    fun clickLast(text: String) {
        val node = nodes().last { shows(it, text) }
        generateSequence(node) { it.parent }.firstNotNullOf { it.config.getOrNull(SemanticsActions.OnClick)?.action }()
        Screens.idle()
    }

    /** Types into the text field shown. */
    fun type(text: String) {
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        Screens.idle()
    }

    /** Scrolls the list shown to its last row, as a fling to the bottom does. */
    fun scrollToBottom() = repeat(3) {
        val list = nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null && it.boundsInRoot.height > 0 }
        list.config[SemanticsActions.ScrollBy].action!!(0f, 1e7f)
        Screens.idle(1)
    }
}
