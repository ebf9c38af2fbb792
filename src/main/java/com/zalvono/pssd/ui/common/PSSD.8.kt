package com.zalvono.pssd.ui.common

import android.Manifest
import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Checkbox
import androidx.compose.material.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.files.NotificationPermissionDialogState
import com.zalvono.pssd.ui.permission.PermissionRationaleDialog
import com.zalvono.pssd.ui.permission.PermissionRationaleHelper
import com.zalvono.pssd.ui.permission.PermissionState
import com.zalvono.pssd.ui.permission.rememberPermissionState
import com.zalvono.pssd.util.isGranted

/**
 * Returns a checker that passes its list to onCheckResult: immediately if notifications are
 * allowed or the OS is older than Android 13, otherwise after the permission request answers.
 */
@Composable
fun createCheckNotificationPermission(
    dialogState: MutableState<NotificationPermissionDialogState>,
    showDontShowAgainCheckbox: Boolean,
    rationaleTitleText: Int,
    onCheckResult: (List<*>) -> Unit,
): (List<*>) -> Unit {
    val notificationPermissionState = rememberPermissionState(Manifest.permission.POST_NOTIFICATIONS) { _, shouldShowUi ->
        val stateInnerClass = dialogState.value
        // The permission callback gets no list, so it reads back the one stored in dialogState
        // before the request. It runs whether the permission was granted or denied.
        onCheckResult(stateInnerClass.dataList)
        if (!shouldShowUi) {
            // Only when no further UI should be shown is dontShow updated, set to the inverse of
            // showDontShowAgainCheckbox.
            dialogState.value = stateInnerClass.copy(dontShow = !showDontShowAgainCheckbox)
        }
    }
    val context = LocalContext.current
    // Rebuilt only when rationaleTitleText changes. The other texts and the icon are fixed.
    val rationaleHelper = remember(rationaleTitleText) {
        PermissionRationaleHelper(
            context,
            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
            R.drawable.img_notification,
            R.string.enable_notification_dialog_title,
            rationaleTitleText,
        )
    }
    PermissionRationaleDialog(rationaleHelper)

    return createCheckToLaunchPermissionRequest(notificationPermissionState, rationaleHelper, dialogState, showDontShowAgainCheckbox, onCheckResult)
}

private fun createCheckToLaunchPermissionRequest(
    notificationPermissionState: PermissionState,
    rationaleHelper: PermissionRationaleHelper,
    dialogState: MutableState<NotificationPermissionDialogState>,
    isDontShowAgainCheckboxChecked: Boolean,
    onCheckResult: (List<*>) -> Unit,
): (List<*>) -> Unit = {
    if (notificationPermissionState.status.isGranted()) {
        onCheckResult(it)
    } else {
        // Before Android 13 there is no runtime notification permission to request
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            dialogState.value = NotificationPermissionDialogState(dontShow = !isDontShowAgainCheckboxChecked, dataList = it)
            onCheckResult(it)
        } else {
            // Must be stored before launching the request, since the result callback takes its
            // list from here.
            dialogState.value = NotificationPermissionDialogState(dataList = it)
            // The system request is launched only through the rationale helper's callback.
            rationaleHelper.request {
                notificationPermissionState.launchPermissionRequest()
            }
        }
    }
}

@Composable
fun DontShowAgainCheckbox(checkState: MutableState<Boolean>) {
    Row(
        modifier = Modifier.padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checkState.value,
            onCheckedChange = { checkState.value = it },
        )
        Text(
            text = stringResource(id = R.string.dont_show_this_again),
            color = LightMode.C1,
            style = BeeFont.LF7,
        )
    }
}

@Composable
fun DialogPositiveButton(text: String, onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text(
            text = text,
            color = LightMode.C20,
            style = BeeFont.LF7,
        )
    }
}
