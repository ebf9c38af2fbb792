package com.zalvono.pssd.libui

import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.applog.ui.SyLogActivity
import com.zalvono.sylibx.applog.ui.SyLogUi
import com.zalvono.sylibx.applog.ui.data.CustomSection
import com.zalvono.sylibx.applog.ui.data.InfoSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The log switch as SettingsRepositoryImpl uses it and the log screen as Utils.navigateToAppLogMainActivity opens it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SyLogUiTest {
    class Target : Activity()

    private fun View.texts(): List<TextView> = (this as? TextView)?.let { listOf(it) }
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).texts() } }.orEmpty()

    @Test
    fun logSwitchIsKeptAndScreenListsSections() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        SyLog.init(app, "Test")
        assertFalse(SyLogUi.isLogSettingEnabled())
        SyLogUi.setSettingEnabled(true)
        SyLog.i("hello log")
        SyLog.init(app, "Test")
        assertTrue(SyLogUi.isLogSettingEnabled())

        val info = InfoSection("General").apply { add("Version", "1.4.0") }
        val custom = CustomSection("Developer").apply {
            add("Developer tools", PendingIntent.getActivity(app, 1, Intent(app, Target::class.java), PendingIntent.FLAG_IMMUTABLE))
        }
        val intent = SyLogUi.getLaunchSettingIntent(app, *arrayOf(info), custom)
        val activity = Robolectric.buildActivity(SyLogActivity::class.java, intent).setup().get()
        val texts = activity.window.decorView.texts()
        val shown = texts.map { it.text.toString() }
        assertTrue(shown.containsAll(listOf("General", "Version: 1.4.0", "Developer", "Developer tools")))
        assertTrue(shown.any { "hello log" in it })

        texts.first { it.text == "Developer tools" }.performClick()
        assertEquals(Target::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}
