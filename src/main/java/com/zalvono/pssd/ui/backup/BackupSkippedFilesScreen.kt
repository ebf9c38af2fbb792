package com.zalvono.pssd.ui.backup

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.BeeTopBar

/**
 * Files the backup skipped, listed by [content] under the top bar. The backup engine offers no
 * such list to the app yet, so the caller passes an empty slot and the note says so.
 */
@Composable
fun BackupSkippedFilesScreen(
    onBackClick: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier
            .fillMaxSize()
            .background(LightMode.C18)
            .systemBarsPadding()
    ) {
        BeeTopBar(title = stringResource(R.string.backup_skipped_files), onBackClick = onBackClick)
        Text(
            text = stringResource(R.string.backup_no_skipped_files),
            modifier = Modifier.padding(24.dp),
            color = LightMode.C2,
            style = BeeFont.LF6,
        )
        content()
    }
}
