package com.zalvono.pssd.libui

import android.app.Activity
import android.app.Application
import androidx.lifecycle.ProcessLifecycleInitializer
import androidx.startup.ManifestStartup
import androidx.test.core.app.ApplicationProvider
import com.zalvono.sylibx.passcode.PassCodeObserver
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Foreground and background as PSSDApplication registers for them. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PassCodeObserverTest {
    @Test
    fun reportsForegroundAndBackground() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        ManifestStartup.run(app, ProcessLifecycleInitializer::class.java)
        val events = mutableListOf<String>()
        PassCodeObserver.getInstance().setSkipPassCode(true)
        PassCodeObserver.register(app, object : PassCodeObserver.AppCallback {
            override fun onForeground() { events += "fg" }
            override fun onBackground() { events += "bg" }
        })

        val controller = Robolectric.buildActivity(Activity::class.java).setup()
        assertEquals(listOf("fg"), events)
        controller.pause().stop()
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(listOf("fg", "bg"), events)
    }
}
