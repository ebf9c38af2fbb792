/*
 * A text-only button: clickable 10 sp text whose colour depends on its type. It is either a single
 * line cut with an ellipsis or unlimited lines.
 */
package com.zalvono.pssd.ui.homemain

import androidx.compose.foundation.clickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.zalvono.pssd.ui.LightMode

enum class PsButtonTypes { Danger }

@Composable
fun PsButtonT6(
    modifier: Modifier = Modifier,
    type: PsButtonTypes,
    text: String,
    singleLine: Boolean = false,
    onClick: () -> Unit
) {
    Text(
        text = text,
        modifier = modifier.clickable(onClick = onClick),
        color = when (type) {
            // The when is exhaustive, so adding a PsButtonTypes value won't compile until it is
            // given a colour.
            PsButtonTypes.Danger -> LightMode.C24
        },
        fontSize = 10.sp,
        maxLines = if (singleLine) 1 else Int.MAX_VALUE,
        overflow = TextOverflow.Ellipsis
    )
}
