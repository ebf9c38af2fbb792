package com.zalvono.pssd.ui.files

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.extension.displaySize
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.BeeFileIcon
import com.zalvono.pssd.ui.common.MiddleEllipsisText
import com.zalvono.pssd.util.DateUtil
import java.util.Date

@Composable
private fun File(
    modifier: Modifier = Modifier,
    file: FilesUiState.Item.File,
    showMenu: Boolean,
    showModifiedTime: Boolean,
    selected: Boolean,
    onClick: (FilesUiState.Item.File) -> Unit,
    onLongClick: (FilesUiState.Item.File) -> Unit,
    onMenuClick: (BeeFile) -> Unit
) {
    // Disabled rows are drawn at 40% opacity and ignore both taps and long presses, while
    // selection still sets the background.
    val enable = file.isEnable()
    Row(
        modifier = modifier
            .alpha(if (file.isEnable()) 1.0f else 0.4f)
            .background(if (selected) LightMode.C15 else LightMode.C18)
            .combinedClickable(
                enabled = enable,
                onClick = { onClick(file) },
                onLongClick = { onLongClick(file) }
            ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Spacer(Modifier.size(16.dp))
        // The two icon flags always take opposite values, both driven by selection.
        BeeFileIcon(file = file.beeFile, canBackup = selected, cloud = !selected)
        Spacer(Modifier.size(16.dp))
        // Weight 1 gives the description all width left after the fixed spacers, keeping the menu
        // button at the row's end.
        FileDescription(
            modifier = Modifier.weight(weight = 1.0f),
            beeFile = file.beeFile,
            showModifiedTime = showModifiedTime
        )
        // The menu button's visibility depends only on showMenu, not on whether the row is
        // enabled.
        FileMenuButton(visible = showMenu) { onMenuClick(file.beeFile) }
    }
}

@Composable
fun FileDescription(modifier: Modifier, beeFile: BeeFile, showModifiedTime: Boolean) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(12.dp))
        FileName(
            name = beeFile.name
        )
        // The subtitle line shows either the modified time or the size, never both.
        if (showModifiedTime) {
            FileModifiedTime(time = beeFile.modifiedTime)
        } else {
            FileSize(file = beeFile)
        }
        Spacer(Modifier.height(12.dp))
    }
}

@Composable
fun FileName(
    name: String
) {
    MiddleEllipsisText(
        text = name,
        color = LightMode.C1,
        textAlign = TextAlign.Center,
        style = BeeFont.LF6,
    )
}

@Composable
private fun FileModifiedTime(time: Long) {
    // Date expects milliseconds, so the seconds value is scaled by 1000; for example, 90 s becomes
    // 90,000 ms.
    val context = LocalContext.current
    // modifiedTime is in seconds
    FileSubtitle(text = DateUtil.getDateTimeString(context, Date(time * 1000), true, true))
}

@Composable
private fun FileSize(file: BeeFile) {
    FileSubtitle(text = file.displaySize)
}

@Composable
private fun FileSubtitle(text: String) {
    val context = LocalContext.current
    Text(
        text = text,
        color = LightMode.C2,
        textAlign = TextAlign.Center,
        style = BeeFont.LF8
    )
}
