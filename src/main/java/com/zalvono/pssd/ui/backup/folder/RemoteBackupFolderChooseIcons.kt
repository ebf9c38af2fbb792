/*
 * Supplies the back-arrow and add-folder icons shown in the remote backup folder chooser's top
 * bar.
 */
package com.zalvono.pssd.ui.backup.folder

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.zalvono.pssd.R

@Composable
internal fun BackIcon() {
    // The black tint recolours the drawable so it reads on the chooser's transparent bar over a
    // white screen.
    Image(
        painterResource(id = R.drawable.bt_back),
        contentDescription = stringResource(id = R.string.str_null),
        colorFilter = ColorFilter.tint(Color.Black)
    )
}

@Composable
internal fun AddFolderIcon() {
    Image(
        painterResource(id = R.drawable.bt_add_folder),
        contentDescription = stringResource(id = R.string.str_null),
        colorFilter = ColorFilter.tint(Color.Black)
    )
}
