/*
 * Base activity that turns view-model events about compatibility, unpairing and connectivity into
 * dialogs or navigation. onCreate registers the observers, and onStart re-shows any compatibility
 * result already known so the dialog comes back when the activity is visible again.
 * updateRequiredDialog, loadingDialog and lastCompatibilityResult are shared state. reCheckVersion
 * opens the loading dialog and stamps lastShowProgressTime. The next result then waits until the
 * loader has shown for 500 ms before showUpdateDialogIfNeeded replaces it. Subclasses hook in
 * through detectNetworkChange and the progress-bar methods.
 */
package com.zalvono.pssd.ui.base

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.common.CustomProgressDialog
import com.zalvono.pssd.ui.wizard.WizardActivity
import com.zalvono.pssd.util.CompatibilityChecker.CompatibilityResult
import com.zalvono.pssd.util.ConnectionLiveData
import com.zalvono.pssd.util.DialogUtils
import com.zalvono.pssd.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

abstract class BaseBeeDriveActivity : AppCompatActivity(), KoinComponent {
    private val connectionLiveData: ConnectionLiveData by inject()
    private val baseBeeDriveViewModel: BaseBeeDriveViewModel by viewModel()
    /**
     * Compose-observable flag, set by showProgressBar and cleared by dismissProgressBar.
     */
    val showProgressBar: MutableState<Boolean> = mutableStateOf(false)
    /**
     * Stays 0 until reCheckVersion runs, so early results skip the 500 ms wait.
     */
    var lastShowProgressTime = 0L
    private var updateRequiredDialog: Dialog? = null
    /**
     * Remembered so a repeat of the same result is ignored while its dialog is up, and so
     * cancelling the loader can bring the dialog back.
     */
    private var lastCompatibilityResult: CompatibilityResult? = null
    private var loadingDialog: CustomProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        baseBeeDriveViewModel.observeCompatibilityResult(this) {
            lifecycleScope.launch(Dispatchers.Main.immediate) {
                // Example: the loader was shown at t=1000 and the result arrives at t=1200, so
                // delayTime is 200 and the coroutine waits 300 ms before showing the dialog.
                val delayTime = System.currentTimeMillis() - lastShowProgressTime
                if (delayTime < 500) {
                    delay(500 - delayTime)
                }
                showUpdateDialogIfNeeded(it)
            }
        }

        baseBeeDriveViewModel.uiStatusLiveData.observe(this) {
            when (it) {
                BaseBeeDriveViewModel.UiStatus.ShowUnpairedDialog -> showUnpairedDialog(this)
                BaseBeeDriveViewModel.UiStatus.GoToWizard -> {
                    // NEW_TASK with CLEAR_TASK empties the task, so Back cannot return to this
                    // screen.
                    val intent = Intent(this, WizardActivity::class.java).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    )
                    startActivity(intent)
                    finish()
                }
                else -> {}
            }
        }
        baseBeeDriveViewModel.observeUnpairRequest(this)

        setNetConnectReceiver()
    }

    override fun onStart() {
        super.onStart()
        // A result that arrived while the activity was stopped is shown here. Repeats are harmless
        // thanks to the duplicate check in showUpdateDialogIfNeeded.
        baseBeeDriveViewModel.getKnownCompatibilityResult()?.let {
            showUpdateDialogIfNeeded(it)
        }
    }

    protected fun subscribeProgressBar(uiProgressShow: StateFlow<Boolean>) {
        lifecycleScope.launch {
            // Collection stops below STARTED and restarts on return with the flow's current value,
            // so the progress state resyncs.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                uiProgressShow.collect { show ->
                    if (show) {
                        showProgressBar()
                    } else {
                        dismissProgressBar()
                    }
                }
            }
        }
    }

    fun showUpdateDialogIfNeeded(compatibilityResult: CompatibilityResult) {
        val dialogBuilder = AlertDialog.Builder(this, R.style.systemAlertDialogTheme)
            .setCancelable(false)
        // Any result closes the loader, even one that leads to no dialog.
        loadingDialog?.dismiss()
        loadingDialog = null

        // The same result with its dialog still visible keeps that dialog rather than rebuilding
        // it.
        if (lastCompatibilityResult == compatibilityResult && updateRequiredDialog?.isShowing == true)
            return
        updateRequiredDialog?.dismiss()
        updateRequiredDialog = null
        lastCompatibilityResult = compatibilityResult
        // Each branch yields a function reference used as the button action. Any other result
        // returns after the old dialog is dismissed, leaving no dialog shown.
        val buttonAction = when (compatibilityResult) {
            CompatibilityResult.ServerUpdateRequired -> {
                dialogBuilder.setTitle(R.string.error_desktop_beedrive_too_old_title)
                    .setMessage(R.string.error_desktop_beedrive_too_old)
                    .setPositiveButton(R.string.btn_continue, null)
                ::reCheckVersion
            }
            CompatibilityResult.ClientUpdateRequired -> {
                dialogBuilder.setTitle(R.string.error_mobile_beedrive_too_old_title)
                    .setMessage(R.string.error_mobile_beedrive_too_old)
                    .setPositiveButton(R.string.btn_update_beedrive, null)
                ::openStoreForNewApp
            }
            else -> {
                return
            }
        }
        // getButton needs a shown dialog, so the click listener is attached here. The dialog
        // closes only when the action returns true.
        updateRequiredDialog = dialogBuilder.show().apply {
            getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                if (buttonAction()) {
                    dismiss()
                }
            }
        }
    }

    /**
     * Returns false so the update dialog stays up, since the app still needs updating.
     */
    fun openStoreForNewApp(): Boolean {
        try {
            val browseIntent = Intent(Intent.ACTION_VIEW)
            browseIntent.data = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
            browseIntent.setPackage("com.android.vending")
            startActivity(browseIntent)
        } catch (e: Throwable) {
            val url = "https://apk-download.example/app"
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
        }
        return false
    }

    /**
     * Returns true so the update dialog closes while the loader takes its place.
     */
    fun reCheckVersion(): Boolean {
        loadingDialog?.dismiss()
        loadingDialog = CustomProgressDialog(
            this,
            R.style.systemAlertDialogTheme
        ).setMessage(R.string.loading)
            .setCancelable(true).setCanceledOnTouchOutside(false)
            .setOnCancelListener {
                // Cancelling stops the check and re-shows the last result. The old dialog was
                // dismissed, so the duplicate check does not block it.
                baseBeeDriveViewModel.cancelCompatibilityCheck()
                lastCompatibilityResult?.let { result ->
                    showUpdateDialogIfNeeded(result)
                }
            }
        loadingDialog?.show()
        lastShowProgressTime = System.currentTimeMillis()
        baseBeeDriveViewModel.checkCompatibility()

        // for dissmiss update dialog
        return true
    }

    private fun setNetConnectReceiver(): ConnectionLiveData {
        // Connectivity counts only when Utils also reports network capabilities.
        connectionLiveData.observe(this) { isConnected ->
            detectNetworkChange(isConnected && Utils.getNetworkCapabilities(this) != null)
        }
        return connectionLiveData
    }

    /**
     * Does nothing by default; subclasses override it to react to connectivity.
     */
    open fun detectNetworkChange(hasNetwork: Boolean) {

    }

    open fun showProgressBar() {
        showProgressBar.value = true
    }

    open fun dismissProgressBar() {
        showProgressBar.value = false
    }

    private fun showUnpairedDialog(context: Context) {
        // Closes the loader first so it does not sit over the unpaired dialog.
        loadingDialog?.dismiss()
        loadingDialog = null
        DialogUtils.showUnpaired(context) {
            baseBeeDriveViewModel.unPaired()
        }
    }

}
