package com.zalvono.pssd.libui

import android.app.Application
import androidx.compose.ui.text.font.FontWeight
import androidx.test.core.app.ApplicationProvider
import com.zalvono.pssd.initFont
import com.zalvono.pssd.ui.BeeFont
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The app's text styles, after the app's own font set-up. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BeeFontTest {
    @Test
    fun stylesComeFromTheStyleResources() {
        initFont(ApplicationProvider.getApplicationContext<Application>())
        assertEquals(28f, BeeFont.LF1.fontSize.value, 0.5f)
        assertEquals(FontWeight.Bold, BeeFont.LF1.fontWeight)
        assertEquals(12f, BeeFont.AF3.fontSize.value, 0.5f)
        assertEquals(FontWeight.Normal, BeeFont.AF3.fontWeight)
        assertNotNull(BeeFont.LF6.fontFamily)
    }
}
