/*
 * Shows a full-screen backup progress screen that keeps the display on while items remain to
 * upload, and dims it after a short countdown. Each backup status update recomputes the display
 * progress state on an IO coroutine. It then refreshes the views on the main thread and closes the
 * screen once the backup completes or cannot recover. Battery level changes, remaining-count
 * updates, status changes and a delayed unlock timer all lead to handleScreenAwake, which decides
 * whether the screen stays on. The countdown lives in dimAfterSec, whose observer redraws the
 * countdown text on every tick, and tapping the root layout restores brightness and restarts the
 * countdown.
 */
package com.zalvono.pssd.ui.speed_mode

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.zalvono.pssd.R
import com.zalvono.pssd.databinding.ActivitySleepBackupBinding
import com.zalvono.pssd.extension.toVisibility
import com.zalvono.pssd.lib.backup.BackupStatusManager
import com.zalvono.pssd.lib.backup.BackupStatusManager.DisplayProgressState
import com.zalvono.pssd.lib.backup.getDisplayProgressState
import com.zalvono.pssd.lib.backup.getProgressErrorString
import com.zalvono.pssd.util.StringUtil
import com.zalvono.pssd.util.Utils
import com.zalvono.sylibx.applog.core.SyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class SpeedUpActivity : AppCompatActivity() {

    private val viewModel: com.zalvono.pssd.ui.speed_mode.SpeedUpViewModel by viewModel()

    private lateinit var mBinding: com.zalvono.pssd.databinding.ActivitySleepBackupBinding

    private var mBatteryLevelBroadcastReceiver: BatteryLevelBroadcastReceiver? = null
    /**
     * Stays null until handleScreenAwake first runs, so that first call always differs from it and
     * always applies the window setting. handleScreenDimming only skips the countdown on false, so
     * null still starts one.
     */
    private var mIsKeepingAwake: Boolean? = null
    private var mDimmingTimerJob: Job? = null
    private var mUnlockTimerJob: Job? = null

    private val backupStatusManager: BackupStatusManager by inject()

    /**
     * Counts down from DIMMING_DELAY_SEC to 0 during the dimming countdown, and its observer
     * redraws the countdown text on each change.
     */
    private val dimAfterSec = MutableLiveData(DIMMING_DELAY_SEC)
    /**
     * Holds PREPARING until the first status update computes the real state. It is written on an
     * IO coroutine and read on the main thread.
     */
    private var backupProgressState: DisplayProgressState = DisplayProgressState.PREPARING

    /**
     * A missing level counts as 100, so an unknown level is never low; for example, 19 is low and
     * 20 is not.
     */
    private val isBatteryLow: Boolean
        get() = (BatteryLevelBroadcastReceiver.batteryLevelLiveData.value
            ?: 100) < 20

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = com.zalvono.pssd.databinding.ActivitySleepBackupBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        setupDisplayCutout()
        setupObservers()
        setupClickListeners()
    }

    override fun onResume() {
        super.onResume()
        handleScreenDimming()
    }

    override fun onDestroy() {
        // The receiver is only non-null if setupObservers registered it, so nothing is
        // unregistered otherwise.
        mBatteryLevelBroadcastReceiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }

    private fun setupDisplayCutout() {
        if (Utils.isSdk28()) {
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            }
        }
    }

    private fun setupObservers() {
        // The null check keeps the receiver and its LiveData observer from being registered twice.
        if (mBatteryLevelBroadcastReceiver == null) {
            mBatteryLevelBroadcastReceiver = BatteryLevelBroadcastReceiver()
            registerReceiver(
                mBatteryLevelBroadcastReceiver,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            BatteryLevelBroadcastReceiver.batteryLevelLiveData.observe(this@SpeedUpActivity) {
                handleScreenAwake()
            }
        }

        viewModel.observeRemainTaskCount(this) {
            updateViewOnStateChange()
            handleBackupCompletion()
            handleScreenAwake()
        }

        viewModel.observeBackupStatus(this) {
            // When sleep-time backup is not allowed, the keep-awake decision is postponed to the
            // unlock timer instead of being made now.
            if (backupStatusManager.isAllowSleepTimeBackup().not()) {
                setUnlockTimer()
            } else {
                handleScreenAwake()
            }

            // getDisplayProgressState runs off the main thread, and the views are only touched
            // after switching back to Main.
            lifecycleScope.launch(Dispatchers.IO) {
                backupProgressState = backupStatusManager.getDisplayProgressState()
                withContext(Dispatchers.Main) {
                    updateViewOnStateChange()
                    handleBackupCompletion()
                }
            }

            // This check runs right after the IO job is launched, so it does not wait for the new
            // progress state.
            if (viewModel.shouldExitFocusMode()) {
                SyLog.i(
                    "leave focus mode due to unrecoverable error: PBServiceManager.status :" +
                        backupStatusManager.serviceStatus
                )
                finish()
            }
        }

        dimAfterSec.observe(this) { updateCountDownText() }
    }

    private fun setupClickListeners() {
        mBinding.rootLayout.apply {
            setOnClickListener { handleScreenDimming() }
        }

        mBinding.btnExit.apply {
            setOnClickListener { finish() }
        }
    }

    private fun updateViewOnStateChange() {
        when (val state = getSpeedUpUiState()) {
            is SpeedUpUiState.Error -> {
                mBinding.tvDimDescription.text = state.errorMessage
                mBinding.tvDimDescription.visibility = View.VISIBLE
                mBinding.btnExit.text = state.buttonText
            }

            is SpeedUpUiState.Default -> {
                mBinding.progressBackup.setPercent(state.backupPercent)
                mBinding.tvBackupStatus.text = state.backupStatusText
                mBinding.tvStatusDetail.text = state.statusDetailText
                mBinding.tvStatusDetail.visibility = state.isStatusDetailVisible.toVisibility(false)
                mBinding.btnExit.text = state.buttonText
            }
        }
    }

    private fun getSpeedUpUiState(): SpeedUpUiState {
        when (backupProgressState) {
            DisplayProgressState.ERROR -> {
                return SpeedUpUiState.Error(
                    errorMessage = backupStatusManager.getProgressErrorString(this),
                    buttonText = getString(R.string.str_close)
                )
            }

            else -> {
                val completeValue = backupProgressState == DisplayProgressState.COMPLETE
                // For example, a progress of 0.42 is low and gives a backupPercent of 42 below. A
                // progress of 1.0 with a state other than COMPLETE hides the detail text.
                val lowProgressValue = viewModel.backupProgress < 1f
                // This simplifies to complete or progress below 1, so the detail is hidden only
                // when progress has reached 1 before the state says COMPLETE.
                val isStatusDetailVisible =
                    (completeValue || (completeValue.not() && lowProgressValue))
                return SpeedUpUiState.Default(
                    backupStatusText = getString(
                        R.string.num_of_items_left,
                        viewModel.backupUnUploadCount
                    ),
                    shouldUpdatePercent = viewModel.backupUnUploadCount > 0,
                    backupPercent = viewModel.backupProgress * 100,
                    isStatusDetailVisible = isStatusDetailVisible,
                    statusDetailText = StringUtil.convertProgressToPercentage(viewModel.backupProgress),
                    buttonText = getString(R.string.speed_up_stop)
                )
            }
        }
    }

    private fun handleBackupCompletion() {
        if (viewModel.isBackupComplete()) {
            finish()
        }
    }

    /**
     * The keep-awake message takes priority over the low-battery message, and the countdown itself
     * is only shown while the screen is kept awake.
     */
    private fun updateCountDownText() {
        mBinding.tvDimDescription.apply {
            if (mIsKeepingAwake == true) {
                visibility = View.VISIBLE
                text = getString(R.string.speed_up_do_not_leave)
            } else if (isBatteryLow) {
                visibility = View.VISIBLE
                text = getString(R.string.speed_up_please_charge)
            } else {
                visibility = View.INVISIBLE
            }
        }

        mBinding.tvDimCountDown.apply {
            if (mIsKeepingAwake == true) {
                visibility = View.VISIBLE
                text = getString(R.string.speed_up_backing_up_desc, dimAfterSec.value)
            } else {
                visibility = View.INVISIBLE
            }
        }
    }

    private fun setUnlockTimer() {
        // Cancels any pending re-check so that only one unlock timer is ever waiting.
        mUnlockTimerJob?.let {
            if (it.isActive) it.cancel()
        }

        mUnlockTimerJob = lifecycleScope.launch(Dispatchers.IO) {
            delay(UNLOCK_DELAY_MILLI)

            withContext(Dispatchers.Main) { handleScreenAwake() }
        }
    }

    private fun handleScreenAwake() {
        val uploadCount = viewModel.backupUnUploadCount
        // All three conditions must hold: the battery is not low, at least one item is left, and
        // sleep-time backup is allowed.
        val isKeepingAwake =
            !isBatteryLow && uploadCount > 0 && backupStatusManager.isAllowSleepTimeBackup()

        // Acting only on a change means repeated calls with the same result do not restart the
        // dimming countdown. The text below is still refreshed every time.
        if (isKeepingAwake != mIsKeepingAwake) {
            mIsKeepingAwake = isKeepingAwake
            if (isKeepingAwake) {
                Utils.keepScreenLWakeUp(window, isOpenLight = true)
                handleScreenDimming()
            } else {
                Utils.keepScreenLWakeUp(window, isOpenLight = false)
                mDimmingTimerJob?.cancel()
            }
        }
        updateCountDownText()
    }

    // Restores brightness, then counts down before dimming the screen again
    private fun handleScreenDimming() {
        toggleBrightness(isBright = true)

        // When the screen is not kept awake, the screen stays bright and no countdown starts.
        if (mIsKeepingAwake == false) {
            updateCountDownText()

            return
        }

        mDimmingTimerJob?.let {
            if (it.isActive) it.cancel()
        }

        // Resets to the full delay, so each tap gives another five seconds before dimming.
        dimAfterSec.value = DIMMING_DELAY_SEC

        mDimmingTimerJob = lifecycleScope.launch(Dispatchers.IO) {
            // Each pass waits one second and then decrements on Main, so starting from 5 the loop
            // ends after five ticks and the screen dims.
            while ((dimAfterSec.value ?: 0) > 0) {
                delay(1000)

                withContext(Dispatchers.Main) {
                    dimAfterSec.value?.let { dimAfterSec.value = it - 1 }
                }
            }

            withContext(Dispatchers.Main) { toggleBrightness(isBright = false) }
        }
    }

    /**
     * A brightness of 0f forces the darkest level, while BRIGHTNESS_OVERRIDE_NONE hands brightness
     * back to the system. Dimming also hides the system bars and shows the black mask, and
     * brightening reverses both.
     */
    private fun toggleBrightness(isBright: Boolean) {
        window.attributes = window.attributes.apply {
            screenBrightness =
                if (isBright) WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE else 0f
        }

        if (isBright) {
            showSystemUI()
        } else {
            hideSystemUI()
        }

        mBinding.blackMask.visibility = (!isBright).toVisibility()
    }

    private fun hideSystemUI() {
        val windowInsetsController = WindowInsetsControllerCompat(window, mBinding.rootLayout)
        windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        // While hidden, a swipe brings the bars back only for a short time.
        windowInsetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun showSystemUI() {
        WindowInsetsControllerCompat(window, mBinding.rootLayout).show(WindowInsetsCompat.Type.systemBars())
    }

    companion object {
        /**
         * Seconds of countdown before the screen dims.
         */
        private const val DIMMING_DELAY_SEC = 5

        // re-check the keep-awake state after 6 minutes
        private const val UNLOCK_DELAY_MILLI = 1000L * 60 * 6

        /**
         * Builds the explicit intent used to open this screen.
         */
        fun getStartIntent(context: Context): Intent {
            return Intent(context, SpeedUpActivity::class.java)
        }
    }
}
