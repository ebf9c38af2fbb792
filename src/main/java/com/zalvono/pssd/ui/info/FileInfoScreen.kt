/*
 * Shows a read-only details page for one file: a top bar with a back arrow, then a scrolling list
 * with the file's icon and name, followed by labelled rows for creation time, modification time,
 * size and location. FileInfoScreen takes a FileInfoUiState whose strings are already formatted,
 * so FileContent only reads the visibility flags to decide which rows to emit. The arrow and the
 * system back gesture both lead to the single close callback. On entering composition the screen
 * also sets the shared system-bar appearance flag to true.
 */
package com.zalvono.pssd.ui.info

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.TopAppBar
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex

import com.zalvono.pssd.R
import com.zalvono.pssd.initFont
import com.zalvono.pssd.model.BeeFile
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.common.BeeFileIcon
import com.zalvono.pssd.ui.common.SystemBarsPaddingSurface
import com.zalvono.pssd.ui.common.TitleSubTitleBlock

@Preview
@Composable
fun FileInfoScreenPreview() {
    initFont(LocalContext.current)
    val isAppearanceLightSystemBarsState = remember { mutableStateOf(true) }
    // The overlong name shows how the header row lays out a name wider than the screen.
    val name = "this_is_a_loooooooooooooooooooooooooooooong_file_name.txt"
    val path = "aaa/bbb/A_folder"
    val folder = "BeeDrive:\\bbb\\A_folder"
    val f =
        BeeFile(
            "bb9edd5d-752d-4bf0-bf39-c66c08408b08",
            "5016582a-359c-11ee-be56-0242ac120002",
            name,
            path,
            0,
            1691399572,
            888000000,
            "8e16e33ee7f881dc1b098468457ad88b",
            "15262",
            "application/octet-stream",
            BeeFile.FileType.File,
            BeeFile.OpenWay.GoToFolder,
        )
    // No close is passed here, so the default empty lambda makes the back arrow and back gesture
    // do nothing in the preview.
    FileInfoScreen(
        uiState =
            FileInfoUiState(
                beeFile = f,
                createTime = "1970/01/01 上午08:00:00",
                isCreateTimeVisible = true,
                modifiedTime = "2023/12/31 下午11:59:32",
                size = "8.88 MB",
                isSizeVisible = true,
                path = "$folder\\$name",
                isPathVisible = true,
            ),
        isAppearanceLightSystemBarsState = isAppearanceLightSystemBarsState,
    )
}

@Composable
fun FileInfoScreen(
    uiState: FileInfoUiState,
    isAppearanceLightSystemBarsState: MutableState<Boolean>,
    close: () -> Unit = {},
) {
    SystemBarsPaddingSurface(color = LightMode.C18) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = { close() }) {
                        Icon(imageVector = Icons.Filled.ArrowBack, contentDescription = null)
                    }
                },
                backgroundColor = Color.Transparent,
                contentColor = Color.Transparent,
                elevation = 0.dp,
            )
            // A zIndex of -1 draws this box beneath its sibling top bar, so any content reaching
            // into the bar's area is covered by the bar rather than drawn over it.
            Box(modifier = Modifier.zIndex(-1f).fillMaxSize(), contentAlignment = Alignment.TopCenter) {
                FileContent(state = uiState)
            }
        }
    }
    // Keyed on the MutableState object itself, so the effect runs once when the screen enters
    // composition and again only if a different state instance is passed in. Setting it to true
    // overrides whatever value an earlier screen left in the shared flag.
    LaunchedEffect(key1 = isAppearanceLightSystemBarsState) {
        isAppearanceLightSystemBarsState.value = true
    }
    // While this screen is composed, the system back gesture is intercepted and routed to close,
    // the same path as the arrow, instead of reaching the default back dispatch.
    BackHandler { close() }
}

@Composable
private fun FileContent(state: FileInfoUiState) {
    // This single 16dp value sets the list's side margins, the header row's vertical padding and
    // the gap between the icon and the name.
    val padding = 16f.dp
    val file = state.beeFile
    LazyColumn(modifier = Modifier.fillMaxSize().padding(start = padding, end = padding)) {
        item {
            // The 56dp minimum keeps the header at least one row tall. A name that wraps onto
            // several lines makes the row grow instead.
            Row(
                modifier = Modifier.fillMaxWidth().defaultMinSize(minHeight = 56.dp).padding(vertical = padding),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                BeeFileIcon(file)
                Spacer(modifier = Modifier.size(padding))
                Text(
                    text = file.name,
                    modifier = Modifier.padding(vertical = 4.dp),
                    color = LightMode.C1,
                    style = BeeFont.LF6,
                )
            }
        }

        // When the flag is false the row is left out of the list entirely rather than shown with
        // an empty value.
        if (state.isCreateTimeVisible) {
            item {
                TitleSubTitleBlock(
                    title = stringResource(id = R.string.photo_info_ctime),
                    subTitle = state.createTime,
                )
            }
        }

        // The modification time has no visibility flag, so this row is emitted every time, even
        // when the other optional rows are hidden.
        item {
            TitleSubTitleBlock(title = stringResource(id = R.string.photo_info_mtime), subTitle = state.modifiedTime)
        }

        if (state.isSizeVisible) {
            item {
                TitleSubTitleBlock(title = stringResource(id = R.string.photo_info_size), subTitle = state.size)
            }
        }
        // The location row shows the path string as given in the state, with no further formatting
        // here.
        if (state.isPathVisible) {
            item {
                TitleSubTitleBlock(
                    title = stringResource(id = R.string.photo_info_location),
                    subTitle = state.path,
                )
            }
        }
    }
}
