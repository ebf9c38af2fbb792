/*
 * Waits briefly after each resume, then runs the GDPRHelper agreement check and opens
 * WizardActivity once onGDPRAgreed reports agreement. When Utils.isSdk31 holds, the system splash
 * stays on screen until isReady is set, which happens either when no agreement is stored yet or on
 * agreement. The wait is scheduled in onResume and dropped in onPause, so navigation only proceeds
 * while the activity is resumed.
 */
package com.zalvono.pssd.ui.wizard

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.zalvono.pssd.util.UdcHelper
import com.zalvono.pssd.util.Utils
import com.zalvono.sylibx.gdprhelper.AgreementInfo
import com.zalvono.sylibx.gdprhelper.GDPRHelper
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class SplashActivity  : AppCompatActivity(), GDPRHelper.Callbacks {

    companion object {
        private const val SPLASH_DISPLAY_LENGTH_IN_SECOND: Long = 1
    }

    private val isReady = AtomicBoolean(false)
    private var isFromAppLink = false
    private var mDisposableNavigate: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        isFromAppLink = isFromAppLink(intent)

        // Only continue when this activity is the root of its task.
        if (!isTaskRoot) {
            finish()
            return
        }

        if (Utils.isSdk31()) {
            this.installSplashScreen().setKeepOnScreenCondition { !isReady.get() }
        }
    }

    private fun isFromAppLink(intent: Intent?): Boolean {
        // Any ACTION_VIEW intent counts as coming from a link, and a null intent gives false.
        return intent?.action == Intent.ACTION_VIEW
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        isFromAppLink = isFromAppLink(intent)
    }

    override fun onResume() {
        super.onResume()
        // Link launches skip the wait with a delay of 0 seconds; other launches wait 1 second.
        val delay = if (isFromAppLink) 0L else SPLASH_DISPLAY_LENGTH_IN_SECOND
        // Disposing any pending timer first stops a repeated onResume from scheduling two
        // navigations.
        mDisposableNavigate?.dispose()
        mDisposableNavigate = Completable.complete()
            .delay(delay, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .subscribe {
                if (!GDPRHelper.getAgreementInfo(this).isAgreed()) {
                    isReady.set(true)
                }
                GDPRHelper.checkAgreement(this, supportFragmentManager, null)
            }
    }

    override fun onPause() {
        super.onPause()
        mDisposableNavigate?.dispose()
        mDisposableNavigate = null
    }

    override fun onGDPRAgreed(fromDialog: Boolean, info: AgreementInfo, bundle: Bundle?) {
        UdcHelper.setEnabledByUser(this, info.isAgreeUdc)
        isReady.set(true)
        // After the dialog, finishAffinity closes every activity with this affinity before the
        // wizard starts. Otherwise the wizard starts first, and only this activity finishes.
        if (fromDialog) {
            finishAffinity()
            startActivity(Intent(this, WizardActivity::class.java))
        } else {
            startActivity(Intent(this, WizardActivity::class.java))
            finish()
        }
    }
}
