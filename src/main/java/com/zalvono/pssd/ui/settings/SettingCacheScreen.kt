/*
 * Builds the cache settings screen: a top bar, the current cache usage, a tappable cache limit row
 * with its description, and a clear-cache button. The screen keeps no settings data itself; it
 * shows the strings in SettingsUiState and reports user actions through the callbacks passed to
 * SettingCacheScreen. Two pieces of local state drive the dialogs: a Boolean in CacheLimit opens
 * the limit picker, and a BeeDriveDialogState in ClearCacheButton carries the confirmation's show
 * flag. Each dialog handler clears its flag before invoking the callback, so the dialog closes
 * without waiting for the caller to change uiState.
 */
package com.zalvono.pssd.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.backup.DividerLine
import com.zalvono.pssd.ui.common.BeeDriveDialogState
import com.zalvono.pssd.ui.common.BeeDriveMessageDialog
import com.zalvono.pssd.ui.common.BeeTopBar
import com.zalvono.pssd.ui.common.SystemBarsPaddingSurface
import com.zalvono.pssd.ui.common.beeDriveDialogBackground
import com.zalvono.pssd.ui.theme.CustomSystemBarsStyleTheme

// Options offered in the cache limit dialog, in display order.
private val CacheLimitItems: List<CacheLimit> = listOf(
    CacheLimit.Limit250MB,
    CacheLimit.Limit500MB,
    CacheLimit.Limit1GB,
    CacheLimit.Limit2GB,
    CacheLimit.Unlimited,
)

/**
 * Renders the screen with sample usage and limit strings and the default no-op callbacks, after
 * calling initFont with the preview context.
 */
@Preview(showSystemUi = true)
@Composable
private fun SettingCacheScreenPreview() {
    initFont(LocalContext.current)
    val isDarkMode = remember { mutableStateOf(true) }
    CustomSystemBarsStyleTheme(isDarkMode) {
        SettingCacheScreen(
            uiState = SettingsUiState(
                cacheUsage = "1.29 GB (25 MB)",
                cacheLimit = "250 MB",
            ),
        )
    }
}

/**
 * Stateless entry point: callbacks default to no-ops so callers such as the preview may omit them,
 * and the children of the Column appear in the order they are composed here.
 */
@Composable
fun SettingCacheScreen(
    uiState: SettingsUiState,
    onBack: () -> Unit = { },
    onCacheLimitSelected: (Long) -> Unit = { },
    onClearCache: () -> Unit = { },
) {
    SystemBarsPaddingSurface(color = LightMode.C18) {
        Column {
            BeeTopBar(
                title = stringResource(R.string.cache_management),
                onBackClick = onBack,
            )
            Spacer(modifier = Modifier.height(16.dp))
            CacheUsage(
                usage = uiState.cacheUsage,
            )
            CacheLimit(
                cacheLimit = uiState.cacheLimit,
                onLimitSelected = onCacheLimitSelected,
            )
            CacheLimitDescription()
            Spacer(modifier = Modifier.height(40.dp))
            ClearCacheButton(
                onClearCache = onClearCache,
            )
        }
    }
}

@Composable
private fun CacheUsage(
    usage: String,
) {
    SettingsSubtitleItem(text = stringResource(R.string.cache_usage))
    SettingsItem(
        text = stringResource(R.string.used_cache_size),
        subtitle = usage,
    )
    DividerLine(modifier = Modifier.padding(start = 16.dp))
}

/**
 * Shows the current limit string and owns the picker's open flag, passing the MutableState itself
 * so the dialog can close itself.
 */
@Composable
private fun CacheLimit(
    cacheLimit: String,
    onLimitSelected: (Long) -> Unit,
) {
    // Kept with remember, so the flag survives recomposition but is not saved across configuration
    // changes.
    val isShowCacheDialog = remember { mutableStateOf(false) }
    SettingsSubtitleItem(text = stringResource(R.string.cache_limit))
    SettingsItem(
        text = stringResource(R.string.used_cache_limit),
        subtitle = cacheLimit,
        onClick = {
            isShowCacheDialog.value = true
        },
    )
    DividerLine(modifier = Modifier.padding(start = 16.dp))
    // Composed after the row on every pass; it emits nothing while the flag is false.
    CacheManagementDialog(
        isShowCacheDialog,
        onLimitSelected,
    )
}

@Composable
private fun CacheLimitDescription() {
    Text(
        modifier = Modifier.padding(16.dp),
        text = stringResource(R.string.cache_limit_description),
        color = LightMode.C2,
        style = BeeFont.LF8,
    )
}

@Composable
private fun CacheManagementDialog(
    isShowCacheDialog: MutableState<Boolean>,
    onLimitSelected: (Long) -> Unit,
) {
    // Returning early while the flag is false keeps the Dialog out of composition, which is what
    // hides it.
    if (!isShowCacheDialog.value) return
    // Back press or a tap outside only clears the flag; onLimitSelected is not called, so the
    // limit stays unchanged.
    Dialog(
        onDismissRequest = { isShowCacheDialog.value = false },
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .beeDriveDialogBackground()
                .padding(16.dp),
        ) {
            // The Unlimited option takes a localized string and every other option shows its own
            // title, e.g. Limit500MB shows limit.title.
            CacheLimitItems.forEach { limit ->
                val title = when (limit) {
                    is CacheLimit.Unlimited -> stringResource(R.string.cache_management_unlimited)
                    else -> limit.title
                }
                // The flag is cleared first and then the option's cacheLimit value is reported,
                // even when it equals the current limit.
                TextButton(
                    onClick = {
                        isShowCacheDialog.value = false
                        onLimitSelected(limit.cacheLimit)
                    },
                ) {
                    Text(
                        text = title,
                        color = LightMode.C1,
                        style = BeeFont.LF6,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

@Composable
private fun ClearCacheButton(
    onClearCache: () -> Unit,
) {
    // stringResource is composable and cannot be called inside the remember lambda, so the strings
    // are read here. Because remember has no keys, the dialog keeps the strings from its first
    // composition.
    val title = stringResource(R.string.clear_cache)
    val message = stringResource(R.string.confirm_clear_cache)
    val clearCacheDialog = remember {
        mutableStateOf(
            BeeDriveDialogState(
                title = title,
                message = message,
            ),
        )
    }
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // copy changes only the show flag and keeps the remembered title and message.
        Button(
            onClick = {
                clearCacheDialog.value = clearCacheDialog.value.copy(show = true)
            },
            modifier = Modifier.height(36.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = LightMode.C20,
                contentColor = LightMode.C18,
            ),
            contentPadding = PaddingValues(horizontal = 16.dp),
        ) {
            Text(text = stringResource(R.string.clear_cache))
        }
    }

    // Composed on every pass with the current state; confirm clears show and then calls
    // onClearCache, while cancel only clears show.
    BeeDriveMessageDialog(
        dialogState = clearCacheDialog.value,
        confirmBtnText = stringResource(R.string.str_ok),
        onConfirmClick = {
            clearCacheDialog.value = clearCacheDialog.value.copy(show = false)
            onClearCache()
        },
        dismissBtnText = stringResource(R.string.str_cancel),
        onDismissClick = {
            clearCacheDialog.value = clearCacheDialog.value.copy(show = false)
        },
    )
}
