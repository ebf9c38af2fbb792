package com.zalvono.pssd.ui.common

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalvono.pssd.R
import com.zalvono.pssd.ui.BeeFont
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.theme.NoRippleInteractionSource

@Composable
fun ImageDialog(
    painter: Painter?,
    title: String,
    message: String,
    positiveButtonText: String,
    onPosotiveButtonClick: () -> Unit,
    onNegativeButtonClick: () -> Unit
) {
    // Dismissing by back press or an outside tap runs the same callback as the left Cancel button,
    // never onNegativeButtonClick.
    AlertDialog(
        onDismissRequest = { onPosotiveButtonClick.invoke() },
        confirmButton = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                Button(
                    interactionSource = NoRippleInteractionSource(),
                    onClick = { onPosotiveButtonClick.invoke() },
                    modifier = Modifier.wrapContentSize(),
                    colors = ButtonDefaults.buttonColors(backgroundColor = LightMode.c18_0d7_KjU),
                    elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                ) {
                    Text(
                        text = "Cancel",
                        color = LightMode.c4_0d7_KjU,
                    )
                }
                // The weighted spacer takes all free width, pinning Cancel to the left edge and
                // the second button to the right.
                Spacer(Modifier.weight(1f))
                // The right button, labelled positiveButtonText, calls onNegativeButtonClick; the
                // parameter names do not follow button position.
                Button(
                    interactionSource = NoRippleInteractionSource(),
                    onClick = { onNegativeButtonClick.invoke() },
                    modifier = Modifier.wrapContentSize(),
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(backgroundColor = LightMode.c20_0d7_KjU),
                    elevation = ButtonDefaults.elevation(defaultElevation = 0.dp),
                ) {
                    Text(
                        text = positiveButtonText,
                        color = LightMode.c4_0d7_KjU,
                    )
                }
            }
        },
        modifier = Modifier.wrapContentSize(),
        dismissButton = {},
        title = {
            Column() {
                // With a null painter the image and its fixed 272 by 272 dp area are left out
                // entirely.
                if (painter != null) {
                    Image(
                        painter = painter,
                        contentDescription = stringResource(id = R.string.str_null),
                        modifier = Modifier
                            .height(272.dp)
                            .width(272.dp)
                    )
                }
                // Title and message both sit in the title slot under the optional image, while the
                // text slot stays empty, so the whole block is laid out as one column.
                Text(
                    modifier = Modifier
                        .fillMaxWidth(),
                    style = BeeFont.LF4,
                    text = title,
                    color = LightMode.c1_0d7_KjU,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text(
                    modifier = Modifier
                        .fillMaxWidth(),
                    style = BeeFont.LF6,
                    text = message,
                    color = LightMode.c1_0d7_KjU,
                    textAlign = TextAlign.Center
                )
            }
        },
        text = {},
        shape = RoundedCornerShape(28.dp),
        containerColor = LightMode.c18_0d7_KjU
    )
}

@Composable
fun CellularBackupNoticeDialog(onCancelClick: () -> Unit, onGoToClick: () -> Unit) {
    // onCancelClick goes in the slot wired to the left Cancel button and to dismissal, so tapping
    // outside counts as cancel; onGoToClick fires only from the right button.
    ImageDialog(
        painter = null,
        title = stringResource(id = R.string.use_cellular_title),
        message = stringResource(id = R.string.use_cellular_description),
        positiveButtonText = stringResource(id = R.string.go_to),
        onPosotiveButtonClick = onCancelClick,
        onNegativeButtonClick = onGoToClick,
    )
}
