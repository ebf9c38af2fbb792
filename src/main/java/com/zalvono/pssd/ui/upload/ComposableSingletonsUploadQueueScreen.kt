/*
 * Supplies fixed composable content for the upload queue screen: button icons for back, pause,
 * resume, close and removing list entries, plus the title and body text of a dialog about clearing
 * the upload queue. Each piece is a parameterless composable lambda stored as a property. Callers
 * therefore reuse the same instance rather than building a new lambda on each recomposition. The
 * back icon is tinted black, and every other icon uses LightMode.C7.
 */
package com.zalvono.pssd.ui.upload

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode

/**
 * As an object, its properties are created once on first access and shared by every caller. The
 * three list-remove lambdas draw the same drawable with the same tint, so any of them renders
 * identically.
 */
object `ComposableSingletons$UploadQueueScreenKt` {
    // Back button icon
    internal val `lambda$_1624064187`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.bt_back),
            contentDescription = "",
            tint = Color.Black
        )
    }

    // Pause button icon
    internal val `lambda$953099567`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.bt_pause),
            contentDescription = "",
            tint = LightMode.C7
        )
    }

    // Resume button icon
    internal val `lambda$560100622`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.bt_resume),
            contentDescription = "",
            tint = LightMode.C7
        )
    }

    // Close button icon
    internal val `lambda$167101677`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.bt_close),
            contentDescription = "",
            tint = LightMode.C7
        )
    }

    // List remove icon
    internal val `lambda$613017736`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.bt_list_remove),
            contentDescription = "",
            tint = LightMode.C7
        )
    }

    // List remove icon
    internal val `lambda$1653358655`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.bt_list_remove),
            contentDescription = "",
            tint = LightMode.C7
        )
    }

    // List remove icon
    internal val `lambda$_697636736`: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.bt_list_remove),
            contentDescription = "",
            tint = LightMode.C7
        )
    }

    // Title of the clear upload queue dialog
    internal val `lambda$1254955708`: @Composable () -> Unit = {
        Text(
            stringResource(R.string.clear_upload_queue_title),
            style = BeeFont.LF3,
            color = LightMode.C1,
            fontSize = 20.sp
        )
    }

    // Body of the clear upload queue dialog
    internal val `lambda$_2092844645`: @Composable () -> Unit = {
        Column(
            Modifier,
            Arrangement.Top,
            Alignment.Start
        ) {
            // The description is the Column's only child, placed at its top start by
            // Arrangement.Top and Alignment.Start. The explicit 16.sp fontSize takes precedence
            // over any size in BeeFont.LF6, just as 20.sp does for the title's BeeFont.LF3.
            Text(
                stringResource(R.string.clear_upload_queue_description),
                style = BeeFont.LF6,
                color = LightMode.C1,
                fontSize = 16.sp
            )
        }
    }
}
