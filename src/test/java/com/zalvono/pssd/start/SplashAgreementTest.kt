/*
 * Launches the splash three times in one process: declining the agreement ends it with no next
 * screen, agreeing opens the wizard, and a later launch skips the agreement, so the choice is
 * remembered. launch idles one second so the agreement shows before the screen is read.
 */
package com.zalvono.pssd.start

import android.app.Activity
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.wizard.SplashActivity
import com.zalvono.pssd.ui.wizard.WizardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The privacy agreement stands between the splash and the wizard. */
@RunWith(RobolectricTestRunner::class)
class SplashAgreementTest {
    @Before
    fun startProcess() = Screens.startProviders()

    @After
    fun stopProcess() = Screens.stopProcess()

    private fun launch(): Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get().also { Screens.idle(1) }

    @Test
    fun agreementIsAskedUntilAgreedThenTheWizardOpens() {
        val first = launch()
        val title = first.getString(R.string.str_gdpr_tos_title)
        assertTrue(Screens.lines().contains(title))

        // Declining finishes the splash without asking for another activity, so follow has nothing
        // to start.
        Screens.click(first.getString(R.string.lib_gdpr_decline))
        assertTrue(first.isFinishing)
        assertNull(Screens.follow(first))

        val second = launch()
        Screens.click(second.getString(R.string.str_gdpr_tos_btn_agree))
        val wizard = Screens.follow(second)!!
        assertEquals(WizardActivity::class.java, wizard.javaClass)
        assertFalse(Screens.lines().contains(title))
        assertTrue(Screens.lines().contains(wizard.getString(R.string.welcome_first_sight_description)))

        // With the agreement stored, the third splash shows no agreement and goes straight to the
        // wizard.
        val third = launch()
        assertFalse(Screens.lines().contains(title))
        assertEquals(WizardActivity::class.java, Screens.follow(third)?.javaClass)
    }
}
