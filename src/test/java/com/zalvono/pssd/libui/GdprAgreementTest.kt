package com.zalvono.pssd.libui

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.fragment.app.FragmentActivity
import com.zalvono.pssd.R
import com.zalvono.sylibx.gdprhelper.AgreementInfo
import com.zalvono.sylibx.gdprhelper.AppType
import com.zalvono.sylibx.gdprhelper.GDPRHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** The agreement as SplashActivity asks for it: checkAgreement from an activity that implements the callbacks. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GdprAgreementTest {

    class HostActivity : FragmentActivity(), GDPRHelper.Callbacks {
        val agreed = mutableListOf<Pair<Boolean, AgreementInfo>>()
        override fun onGDPRAgreed(fromDialog: Boolean, info: AgreementInfo, bundle: Bundle?) {
            agreed += fromDialog to info
        }
    }

    @Before
    fun initAsUdcHelperDoes() {
        val context = Robolectric.buildActivity(HostActivity::class.java).get().applicationContext
        GDPRHelper.init(context, AppType.global(R.string.firebase_display_name), false, { false }) { it }
    }

    private fun checkAgreement(): HostActivity {
        val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
        GDPRHelper.checkAgreement(activity, activity.supportFragmentManager, null)
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun View.checkBox(): CheckBox? = this as? CheckBox
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).checkBox() } }

    @Test
    fun declineDoesNotAgree() {
        val activity = checkAgreement()
        val dialog = latestDialog()!!
        assertTrue(dialog.isShowing)
        assertFalse(dialog.window!!.decorView.checkBox()!!.isChecked)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()

        assertTrue(activity.agreed.isEmpty())
        assertTrue(activity.isFinishing)
        assertFalse(GDPRHelper.getAgreementInfo(activity).isAgreed())
    }

    @Test
    fun agreeCallsBackAndIsStored() {
        val activity = checkAgreement()
        val emitted = mutableListOf<AgreementInfo>()
        val disposable = GDPRHelper.getAgreementInfoOnGdprAgreed(activity).subscribe { emitted += it }
        assertTrue(emitted.isEmpty())

        val dialog = latestDialog()!!
        dialog.window!!.decorView.checkBox()!!.isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()

        val (fromDialog, info) = activity.agreed.single()
        assertTrue(fromDialog)
        assertTrue(info.isAgreed() && info.isAgreeUdc)
        assertEquals(1, emitted.size)
        disposable.dispose()

        ShadowDialog.reset()
        val again = checkAgreement()
        assertNull(latestDialog())
        assertEquals(false, again.agreed.single().first)

        val later = mutableListOf<AgreementInfo>()
        GDPRHelper.getAgreementInfoOnGdprAgreed(again).subscribe { later += it }.dispose()
        assertEquals(1, later.size)
    }
}
