/*
 * Hosts the upload queue Compose screen, backed by a view model injected through Koin. Leaving by
 * back press or by the view model's GoBack action first asks the view model to clear completed and
 * failed tasks, then finishes. When the network drops, a launch marked as share extension stays
 * open and shows a toast, while any other launch closes. Each creation also asks the view model to
 * retry failed tasks.
 */
package com.zalvono.pssd.ui.upload

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.ui.theme.CustomSystemBarsStyleTheme
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class UploadQueueActivity : BaseBeeDriveActivity() {

    companion object {
        private const val KEY_SHARE_EXTENSION = "share_extension"

        fun getIntent(context: Context): Intent {
            return Intent(context, UploadQueueActivity::class.java)
        }

        /**
         * Sets the flag that keeps the screen open with a toast on network loss, instead of
         * closing it.
         */
        fun getShareExtensionIntent(context: Context): Intent {
            return getIntent(context).apply {
                putExtra(KEY_SHARE_EXTENSION, true)
            }
        }
    }

    private val uploadQueueViewModel: UploadQueueViewModel by viewModel()

    /**
     * Read from the launching intent on each access; an absent extra means false.
     */
    private val isShareExtension: Boolean
        get() = intent.getBooleanExtra(KEY_SHARE_EXTENSION, false)

    override fun detectNetworkChange(hasNetwork: Boolean) {
        super.detectNetworkChange(hasNetwork)
        // Only network loss is handled here, after the base class has run.
        if (hasNetwork) {
            return
        }

        if (isShareExtension) {
            Toast.makeText(this, R.string.error_network_instability, Toast.LENGTH_SHORT).show()
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Replaces the default back handling so the clearing runs before finish.
        onBackPressedDispatcher.addCallback(this@UploadQueueActivity) {
            uploadQueueViewModel.checkToClearCompletedAndFailedTasks()
            finish()
        }

        lifecycleScope.launch {
            // The block reruns each time the activity returns to STARTED, setting the content
            // again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                setContent {
                    CustomSystemBarsStyleTheme {
                        UploadQueueScreen(
                            viewModel = uploadQueueViewModel,
                            onCheckNotificationPermission = { newValue ->
                                uploadQueueViewModel.updateDontShowAgainNotificationDialog(newValue)
                            }
                        )
                    }
                }
            }
        }

        uploadQueueViewModel.getUiActionLiveData().observe(this) { action ->
            when (action) {
                is UploadQueueViewModel.UiAction.GoBack -> {
                    uploadQueueViewModel.checkToClearCompletedAndFailedTasks()
                    finish()
                }
            }
        }

        // Runs on every onCreate, including recreation of the activity.
        uploadQueueViewModel.tryUploadFailedTask()
    }
}
