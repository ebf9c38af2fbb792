/*
 * Receives files shared from other apps and hands their URIs to the view model for upload.
 * onCreate builds the Compose UI from the view model's state and starts collecting actions before
 * it reads the incoming intent. A navigate action opens the upload queue. A finished progress
 * view, a dismissed dialog or an intent with no usable URIs closes the activity.
 */
package com.zalvono.pssd.ui.share_extension

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.lifecycleScope
import com.zalvono.pssd.R
import com.zalvono.pssd.extension.withClearTask
import com.zalvono.pssd.ui.common.BeeDriveDialogState
import com.zalvono.pssd.ui.common.BeeDriveMessageDialog
import com.zalvono.pssd.ui.common.ProgressUI
import com.zalvono.pssd.ui.theme.BeeTheme
import com.zalvono.pssd.ui.upload.UploadQueueActivity
import com.zalvono.pssd.util.PermissionUtil
import kotlinx.coroutines.launch
import org.koin.androidx.viewmodel.ext.android.viewModel

class ShareExtensionActivity : AppCompatActivity() {

    private val shareExtensionViewModel by viewModel<ShareExtensionViewModel>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            val uiState = shareExtensionViewModel.uiState.collectAsState()
            // ProgressUI takes a state holder, so progress visibility is copied into a remembered
            // MutableState and refreshed on every recomposition.
            val showProgressState = remember { mutableStateOf(uiState.value.showProgress) }
            showProgressState.value = uiState.value.showProgress
            BeeTheme(false, false) {
                ProgressUI(showProgressState) {
                    finish()
                }
                ConfirmDialog(dialogState = uiState.value.dialogState) {
                    // On dismiss handler
                    finish()
                }
            }
        }

        lifecycleScope.launch {
            shareExtensionViewModel.shareExtensionAction
                .collect { action ->
                    if (action is ShareExtensionAction.NavigateToUploadQueue) {
                        // Only NavigateToUploadQueue is acted on. The activity then finishes so it
                        // does not stay behind the upload queue.
                        startActivity(
                            UploadQueueActivity.getShareExtensionIntent(context = this@ShareExtensionActivity)
                                .withClearTask()
                        )
                        finish()
                    }
                }
        }

        handleShareIntent()
    }

    private fun handleShareIntent() {
        val listUri = doHandleIntentExtras()

        // Null means the intent was not a share or had no stream. An empty list means the
        // multiple-share extra held no items. Either case closes the activity without uploading.
        if (listUri != null) {
            PermissionUtil.grantPersistentReadPermissionForUris(context = this, listUri = listUri)
            if (listUri.isNotEmpty()) {
                shareExtensionViewModel.beeDrop(listUri)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Reads EXTRA_STREAM according to the share action. ACTION_SEND_MULTIPLE gives a list,
     * ACTION_SEND gives a single URI wrapped in a one-item list, and any other action or a missing
     * extra gives null.
     */
    private fun doHandleIntentExtras(): List<Uri>? {
        val intent = intent
        var result: List<Uri>? = null
        when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE -> {
                result = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            }
            Intent.ACTION_SEND -> {
                val uri = intent.getParcelableExtra<Uri?>(Intent.EXTRA_STREAM)
                if (uri != null) {
                    result = arrayListOf(uri)
                }
            }
        }
        return result
    }
}

/**
 * Wraps the shared message dialog with an OK button. The activity passes finish as onConfirm, so
 * confirming closes the screen.
 */
@Composable
fun ConfirmDialog(
    dialogState: BeeDriveDialogState,
    onConfirm: () -> Unit = {}
) {
    BeeDriveMessageDialog(
        dialogState = dialogState,
        confirmBtnText = stringResource(R.string.common_ok),
        onConfirmClick = onConfirm,
    )
}
