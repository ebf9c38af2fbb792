/*
 * Sets up the process-wide application: it stores itself in the companion's appInstance, forces
 * light mode, and registers passcode foreground/background callbacks, activity lifecycle callbacks
 * and the beta program. Each foreground event subscribes to GDPR agreement, which can trigger a
 * photo check, and starts an IO coroutine that checks the server, cleans up logs and retries media
 * reorganisation. The photo check runs only when both initDone and isForegroundTriggered are true.
 * doOnForegroundJob stops a second check from doing work while an earlier one is still running.
 */
package com.zalvono.pssd

import org.koin.core.annotation.KoinInternalApi
import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import com.zalvono.pssd.beta.BetaProgram
import com.zalvono.pssd.datasource.AppLoginScope
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.util.CompatibilityChecker
import com.zalvono.pssd.util.PSSDActivityLifecycleCallbacks
import com.zalvono.pssd.util.reorgmedia.ReorgMediaServiceManager
import com.zalvono.sylibx.applog.core.SyLog
import com.zalvono.sylibx.gdprhelper.GDPRHelper
import com.zalvono.sylibx.passcode.PassCodeObserver
import com.zalvono.sylibx.syhttp3.relay.RelayResolveManager
import com.zalvono.syphotobackup.core.PBServiceManager
import com.zalvono.syphotobackup.core.SyPhotoBackup
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.android.inject
import timber.log.Timber

@OptIn(KoinInternalApi::class)
class PSSDApplication : Application() {

    /**
     * Set from outside this class; checkNewPhotosAfterInitializer does nothing until this flag is
     * true.
     */
    var initDone = false
    /**
     * Becomes true on the first foreground event and is never reset here, so a later background
     * event does not close the gate again.
     */
    var isForegroundTriggered = false
    /**
     * Holds the most recently launched photo check so that the next check can see whether it is
     * still active.
     */
    private var doOnForegroundJob: Job? = null

    /**
     * Replaced on each foreground event and cleared on background, so at most one GDPR
     * subscription from this class is alive at a time.
     */
    private var onGdprChangedDisposable: Disposable? = null

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // Assigned here rather than in onCreate so that appInstance is already set when onCreate
        // and anything it starts run.
        appInstance = this
    }

    override fun onCreate() {
        super.onCreate()

        checkNewPhotosAfterInitializer()

        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        PassCodeObserver.getInstance().setSkipPassCode(true)
        PassCodeObserver.register(this, object : PassCodeObserver.AppCallback {
            override fun onForeground() {
                MyInitializer.isForeground = true
                doOnForeground()
            }

            override fun onBackground() {
                MyInitializer.isForeground = false
                doOnBackground()
            }
        })

        registerPSSDActivityLifecycleCallbacks()

        BetaProgram.init(this)
    }

    private fun doOnForeground() {
        isForegroundTriggered = true

        // Disposing first keeps repeated foreground events from stacking GDPR subscriptions.
        onGdprChangedDisposable?.dispose()
        onGdprChangedDisposable = GDPRHelper.getAgreementInfoOnGdprAgreed(this)
            .subscribe({
                if (it.isAgreed()) {
                    checkNewPhotosAfterInitializer()
                }
            }, {})

        // Lazy delegate, so Koin resolves the checker on first access inside the coroutine.
        val compatibilityChecker: CompatibilityChecker by inject()

        // check compatibility info from server
        CoroutineScope(Dispatchers.IO).launch {
            compatibilityChecker.checkServerInfo()
            SyLog.cleanUpLogFiles(36700160L)
            // Runs after the server check and log cleanup finish, because all three share one
            // coroutine.
            checkRetryReorg()
        }
    }

    private fun doOnBackground() {
        onGdprChangedDisposable?.dispose()
        onGdprChangedDisposable = null
    }

    fun checkNewPhotosAfterInitializer() {
        if (initDone && isForegroundTriggered) {
            checkNewPhotos()
        }
    }

    private fun checkNewPhotos() {
        val configRepository: ConfigRepository = getKoinScope().get()
        val exceptionHandler = CoroutineExceptionHandler { _, exception ->
            Timber.tag(TAG).e(exception.toString())
        }

        // Captured before the field is overwritten, because the new coroutine must check the
        // earlier job, not itself.
        val previousJob = doOnForegroundJob
        doOnForegroundJob = AppLoginScope.launch(exceptionHandler) {
            val configuration = configRepository.getConnectionConfig()
            // If the earlier check is still active, or the configuration is the default one, the
            // new job ends without doing anything.
            if (configuration.isNotDefault() && (previousJob == null || !previousJob.isActive)) {
                withContext(Dispatchers.IO) {
                    RelayResolveManager.getInstance().checkQuickConnectMemoryCache()
                    if (SyPhotoBackup.getBackupSettings().isBackupActivated) {
                        try {
                            PBServiceManager.forceStartService()
                        } catch (e: Throwable) {
                            // fall back to a restricted start if the normal start fails
                            PBServiceManager.startService(true)
                        }
                    }
                }
            }
        }
    }

    private fun checkRetryReorg() {
        // The manager is fetched from the Koin scope on every call rather than cached.
        getKoinScope().get<ReorgMediaServiceManager>().checkRetry()
    }

    private fun registerPSSDActivityLifecycleCallbacks() {
        registerActivityLifecycleCallbacks(PSSDActivityLifecycleCallbacks())
    }

    companion object {
        private const val TAG = "PSSDApplication"
        /**
         * Null until attachBaseContext runs.
         */
        var appInstance: PSSDApplication? = null
    }
}
