package com.zalvono.pssd.ui.common

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.ModalBottomSheetState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.settings.SettingBetaDialogState
import com.zalvono.pssd.util.Utils
import kotlin.collections.firstOrNull

/**
 * Shows the beta-program dialog for the given state. Because dismiss requests do nothing, the
 * caller must stop composing this dialog from onJoin or onCancel, or it stays on screen.
 */
@OptIn(ExperimentalMaterialApi::class, ExperimentalMaterial3Api::class)
@Composable
fun BetaProgramDialog(
    dialogState: SettingBetaDialogState,
    onJoin: () -> Unit = {},
    onCancel: () -> Unit = {},
) {
    val openUrl = "https://link.example/beta-program"
    // The context is read here during composition because LocalContext cannot be read from the
    // click handler, which runs outside composition.
    val context = LocalContext.current
    Dialog(
        // Back press and outside clicks are ignored
        onDismissRequest = { },
        properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true)
    ) {
        when (dialogState) {
            is SettingBetaDialogState.HasBetaVersion -> BetaVersionsDialog(
                openUrl,
                onJoin,
                onCancel,
                context,
            )

            is SettingBetaDialogState.NoBetaVersion -> NoBetaVersionsDialog(onCancel)
        }
    }
}

@Composable
private fun BetaVersionsDialog(
    url: String,
    onJoin: () -> Unit,
    onCancel: () -> Unit,
    context: Context,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .beeDriveDialogBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.size(16.dp))
        Text(
            modifier = Modifier.padding(horizontal = 24.dp),
            text = stringResource(R.string.beta_version_is_available),
            color = LightMode.C1,
            style = BeeFont.LF3,
        )
        Spacer(modifier = Modifier.size(16.dp))
        // The link text is appended after the statement and also passed on its own, so the same
        // string is both shown and marked as the link.
        val hyperText = stringResource(id = R.string.learn_more_for_new_features)
        val annotatedLinkString: AnnotatedString = getHyperLinkAnnotatedString(
            stringResource(id = R.string.beta_program_statement) + hyperText, LightMode.C2, hyperText, url,
        )

        ClickableText(
            modifier = Modifier.padding(
                horizontal = 24.dp,
                vertical = 8.dp,
            ),
            text = annotatedLinkString,
            style = BeeFont.LF8,
            onClick = { offset ->
                annotatedLinkString.getStringAnnotations(
                    tag = "hyper_link",
                    start = offset,
                    end = offset,
                ).firstOrNull()?.let {
                    Utils.openUrl(context, it.item)
                }
            },
        )
        Spacer(modifier = Modifier.size(24.dp))
        BeeDriveDialogButtonsRow(
            text = stringResource(id = R.string.join_beta_program),
            onPrimaryClick = { onJoin() },
            secondaryText = stringResource(id = R.string.str_cancel),
            onSecondaryClick = { onCancel() },
        )
    }
}

@Composable
private fun NoBetaVersionsDialog(onConfirm: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .beeDriveDialogBackground(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Spacer(modifier = Modifier.size(16.dp))
        Text(
            modifier = Modifier.padding(horizontal = 24.dp),
            text = stringResource(R.string.beta_version_is_not_available),
            color = LightMode.C1,
            style = BeeFont.LF7,
        )
        Spacer(modifier = Modifier.size(24.dp))
        BeeDriveDialogButtonsRow(
            text = stringResource(id = R.string.common_ok),
            onPrimaryClick = { onConfirm() },
        )
    }
}

@OptIn(ExperimentalMaterialApi::class)
@Composable
fun BeeDriveBottomSheet(
    sheetState: ModalBottomSheetState,
    sheetContent: @Composable ColumnScope.() -> Unit,
) {
    // The layout behind the sheet is empty, so only the sheet is drawn. Its background is
    // transparent, so sheetContent sets the sheet's own look.
    androidx.compose.material.ModalBottomSheetLayout(
        sheetContent = sheetContent,
        sheetState = sheetState,
        sheetBackgroundColor = Color.Transparent,
        content = {},
    )
}
