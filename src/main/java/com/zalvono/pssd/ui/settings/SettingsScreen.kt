/*
 * Builds the settings screen as a Compose column: a caller-supplied header sits above a lazy list,
 * and LazyListScope helpers fill that list, each adding its own row items and usually a divider.
 * Most row clicks go straight to the caller's callbacks. The unpair and contact-support rows
 * instead open message dialogs whose visibility lives in MutableState held by SettingsScreen, and
 * those dialogs hide themselves before calling back. uiState decides whether the unpair and log
 * rows appear and which on/off label the analytics row shows.
 */
package com.zalvono.pssd.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewScreenSizes
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.BeeDriveDialogState
import com.zalvono.pssd.ui.common.BeeDriveMessageDialog
import com.zalvono.pssd.ui.common.BeeTopBar
import com.zalvono.pssd.ui.theme.BeeTheme
import com.zalvono.pssd.util.Utils

@Composable
fun SettingsScreen(
    uiState: SettingsUiState,
    header: @Composable () -> Unit = {},
    onUnpairClick: () -> Unit = {},
    onPhotosDisplayClick: () -> Unit = {},
    onCacheManagementClick: () -> Unit = {},
    onAnalyticsClick: () -> Unit = {},
    onAboutClick: () -> Unit = {},
    onHelpClick: () -> Unit = {},
    onSupportGlobalClick: () -> Unit = {},
    onSupportChinaClick: () -> Unit = {},
    onPrivacyClick: () -> Unit = {},
    onBetaProgramClick: () -> Unit,
    onVersionClick: () -> Unit = {},
    onLogClick: () -> Unit = {},
) {
    // Each dialog's title and message are read with stringResource before remember because
    // stringResource is composable and cannot be called inside remember's non-composable
    // calculation lambda.
    val lazyListState = rememberLazyListState()
    val unpairTitle = stringResource(id = R.string.unpair_device_title)
    val unpairDescription = stringResource(id = R.string.unpair_device_description)
    // Starts hidden. Only the unpair row's click sets show to true here, and only the dialog's own
    // buttons set it back to false.
    val unpairDialogState = remember {
        mutableStateOf(
            BeeDriveDialogState(
                show = false,
                title = unpairTitle,
                message = unpairDescription,
            )
        )
    }
    val supportTitle = stringResource(id = R.string.ui_doc_contact_support)
    val supportContent = stringResource(id = R.string.ui_doc_contact_support_title)
    val supportDialogState = remember {
        mutableStateOf(
            BeeDriveDialogState(
                show = false,
                title = supportTitle,
                message = supportContent,
            )
        )
    }
    // The two dialogs are composed after this Column rather than as list items, so they exist
    // whatever the scroll position of the list.
    Column(modifier = Modifier.background(LightMode.C18)) {
        header()

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
        ) {
            // When this is false, the list opens with the PhotosDisplay group and its settings
            // subtitle.
            if (uiState.isUnpairVisible) {
                // Tapping the row does not unpair: it only shows the dialog, and onUnpairClick
                // runs only when the dialog is confirmed.
                Unpair(onUnpairClick = { unpairDialogState.value = unpairDialogState.value.copy(show = true) })
            }
            PhotosDisplay(onPhotosDisplayClick = onPhotosDisplayClick)
            CacheManagement(onCacheManagementClick = onCacheManagementClick)
            Analytics(
                isAnalyticsOpened = uiState.isAnalyticsOpened,
                onAnalyticsClick = onAnalyticsClick,
            )
            About(onAboutClick = onAboutClick)
            Help(onHelpClick = onHelpClick)
            // The global and China support callbacks are never called from the row itself, only
            // from SupportDialog once a location is chosen.
            Support(onSupportClick = { supportDialogState.value = supportDialogState.value.copy(show = true) })
            Privacy(onPrivacyClick = onPrivacyClick)
            // onBetaProgramClick is the one parameter without a default, so every caller has to
            // pass it.
            BetaProgram(onBetaProgramClick = { onBetaProgramClick() })
            Version(onVersionClick = onVersionClick)
            // Log is the last row and adds no divider after itself.
            if (uiState.isLogVisible) {
                Log(onLogClick = onLogClick)
            }
        }
    }
    UnpairDialog(
        unpairDialogState,
        onUnpairClick = onUnpairClick,
    )
    SupportDialog(
        supportDialogState,
        onSupportGlobalClick = onSupportGlobalClick,
        onSupportChinaClick = onSupportChinaClick,
    )
}

/**
 * Draws the logo on the left and the unpair button on the right of one padded row.
 */
@Composable
private fun UnpairItem(onClick: () -> Unit) {
    Row(
        modifier = Modifier.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_bee),
            contentDescription = "BeeDrive Logo",
            modifier = Modifier.size(104.dp, 25.dp),
        )
        // weight(1f) gives the spacer all leftover width, pushing the button to the row's end.
        Spacer(modifier = Modifier.weight(1f))
        Button(
            onClick = onClick,
            modifier = Modifier
                .height(36.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = LightMode.C11,
                disabledContainerColor = LightMode.C11,
            ),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) {
            Text(text = stringResource(id = R.string.unpair))
        }
    }
}

/**
 * Confirming hides the dialog and then calls onUnpairClick, while cancelling only hides it, so
 * unpairing runs only on confirm.
 */
@Composable
private fun UnpairDialog(
    state: MutableState<BeeDriveDialogState>,
    onUnpairClick: () -> Unit,
) {
    BeeDriveMessageDialog(
        dialogState = state.value,
        onConfirmClick = {
            state.value = state.value.copy(show = false)
            onUnpairClick()
        },
        dismissBtnText = stringResource(id = R.string.common_cancel),
        onDismissClick = {
            state.value = state.value.copy(show = false)
        },
    )
}

// Lets the user pick the global or the China document location.
@Composable
private fun SupportDialog(
    state: MutableState<BeeDriveDialogState>,
    onSupportGlobalClick: () -> Unit,
    onSupportChinaClick: () -> Unit,
) {
    // Both buttons choose a location and hide the dialog: confirm is global and dismiss is China.
    // onDismissRequest just hides it without calling either location callback.
    BeeDriveMessageDialog(
        dialogState = state.value,
        confirmBtnText = stringResource(id = R.string.ui_doc_location_global),
        onConfirmClick = {
            state.value = state.value.copy(show = false)
            onSupportGlobalClick()
        },
        dismissBtnText = stringResource(id = R.string.ui_doc_location_china),
        onDismissClick = {
            state.value = state.value.copy(show = false)
            onSupportChinaClick()
        },
        onDismissRequest = {
            state.value = state.value.copy(show = false)
        },
    )
}

/**
 * Adds two list items, the unpair row and a divider below it.
 */
private fun LazyListScope.Unpair(onUnpairClick: () -> Unit) {
    item { UnpairItem(onClick = onUnpairClick) }
    item { HorizontalDivider() }
}

private fun LazyListScope.PhotosDisplay(onPhotosDisplayClick: () -> Unit) {
    // The settings subtitle lives in this group instead of the unpair group, so the header still
    // shows when the unpair row is hidden.
    item { SettingsSubtitleItem(text = stringResource(id = R.string.settings)) }
    item {
        SettingsItem(
            text = stringResource(id = R.string.photos_display),
            onClick = onPhotosDisplayClick,
        )
    }
    item { HorizontalDivider() }
}

private fun LazyListScope.CacheManagement(onCacheManagementClick: () -> Unit) {
    // A 16 dp spacer item separates this row from the group above it.
    item { Spacer(modifier = Modifier.height(16.dp)) }
    item {
        SettingsItem(
            text = stringResource(id = R.string.cache_management),
            onClick = onCacheManagementClick,
        )
    }
    item { HorizontalDivider() }
}

private fun LazyListScope.Analytics(isAnalyticsOpened: Boolean, onAnalyticsClick: () -> Unit) {
    item { Spacer(modifier = Modifier.height(16.dp)) }
    item {
        SettingsItem(
            text = stringResource(id = R.string.lib_gdpr_udc_page_title),
            subtitle = stringResource(
                if (isAnalyticsOpened) {
                    R.string.str_on
                } else {
                    R.string.str_off
                }
            ),
            onClick = onAnalyticsClick,
        )
    }
    item { HorizontalDivider() }
}

private fun LazyListScope.About(onAboutClick: () -> Unit) {
    // Starts a second subtitled group. Help, Support, Privacy, BetaProgram, Version and Log follow
    // in it without spacers.
    item { SettingsSubtitleItem(text = stringResource(id = R.string.str_about)) }
    item {
        SettingsItem(
            text = stringResource(id = R.string.app_name),
            subtitle = stringResource(id = R.string.str_copy_right),
            onClick = onAboutClick,
        )
    }
    item { HorizontalDivider() }
}

private fun LazyListScope.Help(onHelpClick: () -> Unit) {
    item {
        SettingsItem(
            text = stringResource(id = R.string.str_help),
            onClick = onHelpClick,
        )
    }
    item { HorizontalDivider() }
}

/**
 * Unlike the other row helpers this one is not private, so code outside this file can also add the
 * support row to its own list.
 */
fun LazyListScope.Support(onSupportClick: () -> Unit) {
    item {
        SettingsItem(
            text = stringResource(id = R.string.ui_doc_contact_support),
            onClick = onSupportClick,
        )
    }
    item { HorizontalDivider() }
}

private fun LazyListScope.Privacy(onPrivacyClick: () -> Unit) {
    item {
        SettingsItem(
            text = stringResource(id = R.string.privacy_statement),
            onClick = onPrivacyClick,
        )
    }
    item { HorizontalDivider() }
}

private fun LazyListScope.BetaProgram(onBetaProgramClick: () -> Unit) {
    item {
        SettingsItem(
            text = stringResource(id = R.string.str_beta_program),
            onClick = onBetaProgramClick,
        )
    }
    item { HorizontalDivider() }
}

private fun LazyListScope.Version(onVersionClick: () -> Unit) {
    item {
        // The context is read inside the item lambda because that lambda is composable, while the
        // LazyListScope extension itself is not.
        val context = LocalContext.current
        SettingsItem(
            text = stringResource(id = R.string.version),
            subtitle = Utils.getDisplayAppVersion(context),
            onClick = onVersionClick,
        )
    }
    item { HorizontalDivider() }
}

/**
 * Adds only the row, with no trailing divider, since it is last in the list.
 */
private fun LazyListScope.Log(onLogClick: () -> Unit) {
    item {
        SettingsItem(
            text = stringResource(id = R.string.applog_str_logs),
            onClick = onLogClick,
        )
    }
}

@Preview(showSystemUi = true)
@Composable
@PreviewScreenSizes
private fun SettingsScreenPreview() {
    // Called with the preview's context before BeeTheme wraps the screen.
    initFont(LocalContext.current)
    BeeTheme(false) {
        SettingsScreen(
            uiState = SettingsUiState(),
            header = {
                val title = stringResource(id = R.string.tab_settings)
                BeeTopBar(title, onBackClick = {})
            },
            onUnpairClick = {},
            onPhotosDisplayClick = {},
            onCacheManagementClick = {},
            onAnalyticsClick = {},
            onAboutClick = {},
            onHelpClick = {},
            onSupportGlobalClick = {},
            onSupportChinaClick = {},
            onPrivacyClick = {},
            onBetaProgramClick = {},
            onVersionClick = {},
            onLogClick = {},
        )
    }
}
