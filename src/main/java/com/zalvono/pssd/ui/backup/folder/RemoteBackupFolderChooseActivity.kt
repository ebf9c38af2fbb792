/*
 * Lets the user pick a remote folder as a backup destination, with a Compose screen whose list,
 * folder name, button state and progress flag all come from RemoteBackupFolderChooseViewModel.
 * Toolbar taps, row taps, the bottom buttons and the system back gesture are all forwarded to the
 * view model, which answers through uiEventLiveData. The activity turns those events into a toast,
 * a plain finish, or a RESULT_OK carrying the chosen display path and file id. The first listing
 * is requested once per onCreate, after the content and the back handler are installed. Only
 * directory entries get a row, each with an open-folder tap area and a separate check box.
 */
package com.zalvono.pssd.ui.backup.folder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.ui.common.CreateFolderDialog
import com.zalvono.pssd.ui.common.PSFile
import com.zalvono.pssd.ui.common.ProgressUI
import com.zalvono.pssd.ui.theme.BeeDriveSelectionTextButton
import com.zalvono.pssd.ui.theme.BeeTheme
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Callers start it through getBackupToIntent and, on RESULT_OK, read the "displayPath" and
 * "fileId" extras from the returned intent.
 */
class RemoteBackupFolderChooseActivity : BaseBeeDriveActivity() {

    /**
     * Obtained through Koin's viewModel delegate, so the same instance survives configuration
     * changes while the activity's screen stays alive.
     */
    private val viewModel: RemoteBackupFolderChooseViewModel by viewModel()

    companion object {
        // Sets the "mode" extra to BackupTo's fromValue; this builder offers no other mode.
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
        // ProgressUI is emitted after the chooser, so it is drawn above it whenever
        // showProgressBar is set.
        setContent {
            BeeTheme(false) {
                val showProgressBar = viewModel.showProgressBar
                RemoteBackupFolderChooseUI(viewModel)
                ProgressUI(showProgressBar)
            }
        }

        // Back presses go to the same handler as the toolbar arrow, so the view model decides what
        // back means; this callback never finishes the activity itself.
        onBackPressedDispatcher.addCallback(this) {
            viewModel.backArrowClick()
        }

        // Requests the first listing; because it sits in onCreate it runs again after every
        // recreation of the activity.
        viewModel.fetchRootFiles()

        viewModel.uiEventLiveData.observe(this) {
            when (it) {
                is RemoteBackupFolderChooseViewModel.UiAction.ShowMsg -> {
                    // Prefers the literal message, falls back to the string resource, and shows an
                    // empty toast when both are null.
                    val msg = it.message ?: it.messageResId?.let { resId -> getString(resId) } ?: ""
                    Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
                }
                is RemoteBackupFolderChooseViewModel.UiAction.OnBtnCancelClick -> {
                    finish()
                }
                is RemoteBackupFolderChooseViewModel.UiAction.OnBtnSelectClick -> {
                    // The result is written into the intent that launched this activity and that
                    // same intent is returned, so extras it arrived with, such as "mode", come
                    // back with the result.
                    intent.putExtra("displayPath", it.displayPath)
                    intent.putExtra("fileId", it.fileId)
                    setResult(RESULT_OK, intent)
                    finish()
                }
            }
        }
    }
}

@Preview
@Composable
fun RemoteBackupFolderChooseUIPreview() {
    RemoteBackupFolderChooseUI(viewModel = RemoteBackupFolderChooseViewModel())
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RemoteBackupFolderChooseUI(viewModel: RemoteBackupFolderChooseViewModel) {
    // Both values are observed LiveData, so they stay null until the view model first emits.
    val remoteBackupFolderName = viewModel.remoteBackupFolderName.observeAsState()
    val isSelectButtonEnable = viewModel.isSelectButtonEnableLiveData.observeAsState()
    val fileListStatus = viewModel.fileListStatus
    Scaffold(
        modifier = Modifier.fillMaxSize(),
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text(
                            stringResource(id = R.string.remote_backup_folder_title),
                            color = LightMode.C1, style = BeeFont.LF5
                        )
                        Text(
                            remoteBackupFolderName.value.toString(), color = LightMode.C1,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1, style = BeeFont.LF8
                        )
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = { viewModel.backArrowClick() },
                        content = { BackIcon() },
                    )
                },
                actions = {
                    IconButton(
                        onClick = { viewModel.addFolderClick() },
                        content = { AddFolderIcon() }
                    )
                },
                colors = TopAppBarDefaults.topAppBarColors(Color.Transparent),
            )
        },
        bottomBar = {
            Column(modifier = Modifier.navigationBarsPadding()) {
                // A hairline above the action buttons, using the same half-alpha colour as the row
                // dividers.
                Box(
                    modifier = Modifier
                        .height(0.5.dp)
                        .fillMaxWidth()
                        .background(LightMode.C11.copy(alpha = 0.5f))
                )
                Row() {
                    // The weighted spacer takes all free width, pushing Cancel and Select to the
                    // right edge.
                    Spacer(modifier = Modifier.weight(1f))
                    BeeDriveSelectionTextButton(
                        text = stringResource(id = R.string.str_cancel),
                        onClick = { viewModel.btnCancelClick() }
                    )
                    // Select stays disabled until the view model emits true; a null value counts
                    // as false.
                    BeeDriveSelectionTextButton(
                        enabled = isSelectButtonEnable.value ?: false,
                        text = stringResource(id = R.string.select),
                        onClick = { viewModel.btnSelectClick() }
                    )
                }

            }

        },
        containerColor = Color.White,
        content = { PaddingValues ->
            LazyColumn(modifier = Modifier.padding(PaddingValues)) {
                // The count includes every entry, so a non-directory entry still takes a slot and
                // emits nothing in it.
                items(fileListStatus.count()) { position ->
                    // Only directories are listed
                    if (fileListStatus[position].item.contentType == "dir") {
                        // isBusinessFile is passed as true, so every folder icon is drawn with a
                        // transparent border.
                        RBPSFileListItem(
                            viewModel = viewModel,
                            onClick = { viewModel.btnFolderClick(fileListStatus[position].item) },
                            file = fileListStatus[position],
                            isBusinessFile = true,
                            onCheckClick = { viewModel.btnChooseClick(fileListStatus[position].item) }
                        )
                    }

                }
            }
        }
    )
    // Visibility follows the view model's flag; whatever the dialog hands to its confirm callback
    // goes straight to createFolder.
    CreateFolderDialog(viewModel.showCreateFolderDialog,
        { viewModel.createFolder(it) })
}

/**
 * Builds a bare view model with its no-argument constructor, so the preview has no real listing
 * behind it.
 */
@Preview
@Composable
fun RBPSFileListItemReview(){
    val viewModel = RemoteBackupFolderChooseViewModel()
    RBPSFileListItem(viewModel, {}, PSFile(), false, {})
}


/**
 * One row with two separate tap targets: the icon and name area runs onClick, the trailing 56dp
 * square runs onCheckClick; a 1dp divider row follows.
 */
@Composable
fun RBPSFileListItem(
    viewModel: RemoteBackupFolderChooseViewModel,
    onClick: (() -> Unit)? = null,
    file: PSFile,
    isBusinessFile: Boolean,
    onCheckClick: (() -> Unit)? = null,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .clickable {
                onClick?.invoke()
            }
    ) {
        Box(
            modifier = Modifier.padding(
                start = 16.dp, end = 16.dp,
                top = 12.dp, bottom = 12.dp
            )
        ) {
            BeeFileIconItem(
                selected = isBusinessFile, iconResId = viewModel.folderResourceId
            )
        }
        // Taking the weighted width lets long names ellipsize instead of pushing the check box off
        // screen.
        Row(modifier = Modifier
            .weight(1f)
            .heightIn(min = 56.dp)) {
            Text(
                text = file.item.name,
                modifier = Modifier.align(Alignment.CenterVertically),
                color = LightMode.C1,
                style = BeeFont.LF6,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
        Box(
            modifier = Modifier
                .size(56.dp)
                .clickable {
                    onCheckClick?.invoke()
                }
        ) {
            // The image follows file.isSelected alone; tapping changes nothing here until the view
            // model updates the list it supplies.
            val resourceId = if (file.isSelected) {
                painterResource(id = R.drawable.bt_check_on)
            } else {
                painterResource(id = R.drawable.bt_check_all_off)
            }
            Image(
                painter = resourceId,
                contentDescription = stringResource(id = R.string.str_null),
                modifier = Modifier
                    .size(24.dp)
                    .align(Alignment.Center)
            )
        }
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
    ) {
        // The 64dp spacer matches the icon column, 16dp start padding plus the 32dp icon plus 16dp
        // end padding, so the divider starts under the name.
        Box(
            modifier = Modifier
                .height(1.dp)
                .width(64.dp)
                .background(Color.Transparent)
        )
        Divider(
            thickness = 0.5.dp,
            color = LightMode.C11.copy(alpha = 0.5f)
        )
    }
}

@Preview
@Composable
fun BeeFileIconItemReview(){
    val viewModel = RemoteBackupFolderChooseViewModel()
    BeeFileIconItem(selected = false, iconResId = viewModel.folderResourceId)
}

/**
 * A 32dp rounded frame with a centred 24dp icon; selected drops the border to transparent,
 * otherwise a faint half-alpha outline is drawn.
 */
@Composable
private fun BeeFileIconItem(
    selected: Boolean,
    @DrawableRes iconResId: Int,
) {
    Box(
        modifier = Modifier
            .height(32.dp)
            .width(32.dp)
            .background(Color.Transparent, RoundedCornerShape(4.dp))
            .border(
                width = 0.5.dp,
                color = if (selected) {
                    Color.Transparent
                } else {
                    LightMode.C11.copy(alpha = 0.5f)
                },
                shape = RoundedCornerShape(4.dp)
            )
    ) {
        Image(
            painter = painterResource(id = iconResId),
            contentDescription = stringResource(id = R.string.str_null),
            modifier = Modifier
                .align(Alignment.Center)
                .size(24.dp)
        )
    }
}
