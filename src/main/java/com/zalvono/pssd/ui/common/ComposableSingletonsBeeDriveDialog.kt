/*
 * Keeps composable content lambdas as object properties, created once and reused each time a
 * dialog passes them as slot content. Text lambdas supply labels, two of them feed full-width text
 * buttons for lazy list rows, and the rest hold a spacer or nothing. Because object properties
 * initialize top to bottom, each label lambda sits above the button row that reads it.
 */
package com.zalvono.pssd.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

object `ComposableSingletons$BeeDriveDialogKt` {

    /**
     * Reads the string resource during composition, so the label follows the current locale.
     */
    internal val `lambda$-1590078799`: @Composable() (RowScope.() -> Unit) =
        { Text(text = stringResource(id = R.string.str_cancel), color = LightMode.C20) }

    internal val `lambda$-1682464033`: @Composable() (() -> Unit) = {
    }

    internal val `lambda$1104851362`: @Composable() (() -> Unit) = {
    }

    internal val `lambda$1625077631`: @Composable() (() -> Unit) = {
        Spacer(Modifier)
    }

    internal val `lambda$2888262`: @Composable() (RowScope.() -> Unit) =
        { Text(text = "Item 1") }

    /**
     * Must stay below the Item 1 label it passes as button content.
     */
    internal val `lambda$153049123`: @Composable() (LazyItemScope.() -> Unit) =
        {
            TextButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = { },
                content = `lambda$2888262`
            )
        }

    internal val `lambda$290924079`: @Composable() (RowScope.() -> Unit) =
        { Text(text = "Item 2") }

    internal val `lambda$-1433376564`: @Composable() (LazyItemScope.() -> Unit) =
        {
            TextButton(
                modifier = Modifier.fillMaxWidth(),
                onClick = { },
                content = `lambda$290924079`
            )
        }

    /**
     * Shows the localized default new-folder name.
     */
    internal val `lambda$488250413`: @Composable() (() -> Unit) =
        { Text(text = stringResource(id = R.string.remote_backup_create_new_folder_default), color = LightMode.C3, style = BeeFont.LF8)
        }
}
