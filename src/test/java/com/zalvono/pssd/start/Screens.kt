package com.zalvono.pssd.start

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManager.LayoutParams.TYPE_BASE_APPLICATION
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.WindowRecomposerFactory
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import com.zalvono.sylib.utilities.contextprovider.SynoContextProvider
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLooper
import android.view.WindowManagerGlobal
import java.util.concurrent.TimeUnit
import kotlin.coroutines.cancellation.CancellationException

/** What the app shows, read the way a person would: visible texts and buttons of every window. */
object Screens {
    /**
     * One line per visible text; buttons as "[text]". [seen]: only what a person sees, the top screen's window and those over
     * it, and in them only what lies inside its window and its host (not a sheet composed below the screen or under its bar).
     */
    fun lines(seen: Boolean = false): List<String> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }
        .let { all -> if (seen) all.drop(all.indexOfLast { (it.layoutParams as WindowManager.LayoutParams).type == TYPE_BASE_APPLICATION }.coerceAtLeast(0)) else all }
        .flatMap { root -> mutableListOf<String>().also { out -> walk(root, out, seen) } }

    private fun walk(view: View, out: MutableList<String>, seen: Boolean) {
        if (!view.isShown) return
        when {
            view is ViewRootForTest -> semantics(view.semanticsOwner.unmergedRootSemanticsNode, out, seen)
            view is Button || view is CompoundButton -> (view as TextView).text.takeIf { it.isNotBlank() }?.let { out += "[$it]" }
            view is TextView -> view.text.takeIf { it.isNotBlank() }?.let { out += it.toString() }
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i), out, seen)
    }

    private fun semantics(node: SemanticsNode, out: MutableList<String>, seen: Boolean, inClickable: Boolean = false) {
        val text = (node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
            ?: node.config.getOrNull(SemanticsProperties.EditableText)?.text)?.takeIf { it.isNotBlank() }
        val clickable = inClickable || node.config.getOrNull(SemanticsActions.OnClick) != null
        val label = text ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.takeIf { clickable }
        if (label != null && (!seen || inView(node))) out += if (clickable) "[$label]" else label
        node.children.forEach { semantics(it, out, seen, clickable) }
    }

    private fun inView(node: SemanticsNode) = node.boundsInWindow.let { bounds ->
        !bounds.isEmpty && generateSequence(node.layoutInfo) { it.parentInfo }.all { it.coordinates.boundsInWindow().contains(bounds.center) }
    }

    fun print(title: String) {
        println("=== $title")
        lines(seen = true).forEach { println("  $it") }
    }

    /** Clicks the visible view or Compose node that shows [text]. */
    fun click(text: String) {
        for (root in WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }) if (click(root, text)) return idle()
        error("Nothing shows \"$text\": ${lines()}")
    }

    private fun click(view: View, text: String): Boolean {
        if (!view.isShown) return false
        if (view is ViewRootForTest) return click(view.semanticsOwner.unmergedRootSemanticsNode, text)
        if (view is TextView && view.text.toString() == text) return view.performClick()
        return view is ViewGroup && (0 until view.childCount).any { click(view.getChildAt(it), text) }
    }

    private fun click(node: SemanticsNode, text: String): Boolean {
        val shows = node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true ||
            node.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(text) == true
        val onClick = node.config.getOrNull(SemanticsActions.OnClick)?.action
        if (shows && onClick != null) return onClick()
        if (shows) generateSequence(node.parent) { it.parent }.firstNotNullOfOrNull { it.config.getOrNull(SemanticsActions.OnClick)?.action }?.let { return it() }
        return node.children.any { click(it, text) }
    }

    /** The host's part of a process start: the manifest's providers that the app reaches at start run, as Android runs them. */
    fun startProviders() {
        Robolectric.setupContentProvider(SynoContextProvider::class.java, "com.zalvono.beedrive.synocontextprovider")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.zalvono.beedrive.androidx-startup")
    }

    /**
     * Ends Compose's endless animations, as Compose's own test host does: idle() runs until no work is left, which never
     * comes while a Popup is shown (it polls its place every frame) or a spinner turns. Call before the first screen.
     */
    @OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
    fun endInfiniteAnimations() = WindowRecomposerPolicy.setFactory { view ->
        view.createLifecycleAwareWindowRecomposer(object : InfiniteAnimationPolicy {
            override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = throw CancellationException("no endless animations here")
        })
    }

    /** The host's part of a process end: what the startup provider made lives in statics that outlast the test. */
    @OptIn(InternalComposeUiApi::class)
    fun stopProcess() {
        WindowRecomposerPolicy.setFactory(WindowRecomposerFactory.LifecycleAware)
        stopKoin()
        WorkManagerImpl.setDelegate(null)
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    }

    fun idle(seconds: Long = 0) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS)
        ShadowLooper.idleMainLooper()
        // Compose measures pending changes when a frame is drawn, and the host draws none: measure them as a frame would.
        WindowManagerGlobal.getInstance().windowViews.forEach { layout(it) }
        ShadowLooper.idleMainLooper()
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun layout(view: View) {
        if (view is ViewRootForTest) view.measureAndLayoutForTest()
        else if (view is ViewGroup) for (i in 0 until view.childCount) layout(view.getChildAt(i))
    }

    /** Starts the activity that [from] asked for last, as the system would, or null when it asked for none; [from] is destroyed if it finished. */
    fun follow(from: Activity): Activity? {
        val intent: Intent = shadowOf(from.application).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get().also {
            if (from.isFinishing && !from.isDestroyed) (ShadowActivity::class.java.getDeclaredField("controller")
                .apply { isAccessible = true }.get(shadowOf(from)) as ActivityController<*>).pause().stop().destroy()
            idle()
        }
    }
}
