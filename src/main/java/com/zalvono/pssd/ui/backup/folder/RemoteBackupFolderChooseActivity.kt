package com.zalvono.pssd.ui.backup.folder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import androidx.activity.addCallback
import androidx.activity.compose.setContent

import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.ui.common.ProgressUI
import com.zalvono.pssd.ui.theme.BeeTheme

import org.koin.androidx.viewmodel.ext.android.viewModel

class RemoteBackupFolderChooseActivity : BaseBeeDriveActivity() {

    private val viewModel: RemoteBackupFolderChooseViewModel by viewModel()

    companion object {
        fun getBackupToIntent(context: Context): Intent {
            return Intent(context, RemoteBackupFolderChooseActivity::class.java).apply {
                putExtra(
                    "mode",
                    RemoteBackupFolderChooseViewModel.BackupTo().fromValue
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            BeeTheme(false) {
                val showProgressBar = viewModel.showProgressBar
                RemoteBackupFolderChooseUI(viewModel)
                ProgressUI(showProgressBar)
            }
        }

        // System back goes to the view model instead of closing; here finishing happens in the
        // cancel and select branches.
        onBackPressedDispatcher.addCallback(this) {
            viewModel.backArrowClick()
        }

        // Runs again on every recreation, such as rotation, not just the first launch.
        viewModel.fetchRootFiles()

        viewModel.uiEventLiveData.observe(this) {
            when (it) {
                is RemoteBackupFolderChooseViewModel.UiAction.ShowMsg -> {
                    // The literal message wins over the resource id; with neither, an empty toast
                    // is shown.
                    val msg = it.message ?: it.messageResId?.let { resId -> getString(resId) } ?: ""
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
                is RemoteBackupFolderChooseViewModel.UiAction.OnBtnCancelClick -> {
                    finish()
                }
                is RemoteBackupFolderChooseViewModel.UiAction.OnBtnSelectClick -> {
                    // Extras go onto the launching intent, so the caller also gets back its
                    // original extras, including mode.
                    intent.putExtra("displayPath", it.displayPath)
                    intent.putExtra("fileId", it.fileId)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }
    }
}
