/*
 * Stacks a fixed-height log panel, a gray divider and the caller's content in one column; the
 * content receives the same controller whose text the panel reads, so each record call changes
 * that state and redraws the log.
 */
package com.zalvono.beedrive.demoboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Create a demo board with [content]. The text recorded through [controller] is shown in a
 * five-line panel above a divider, followed by the [content].
 */
@Composable
fun DemoBoard(
    modifier: Modifier = Modifier
        .fillMaxWidth()
        .background(Color.White),
    controller: DemoBoardController = remember { DemoBoardController() },
    content: @Composable (DemoBoardController) -> Unit
) {
    Column(modifier) {
        // Equal minLines and maxLines keep the panel five lines tall even while the log is empty;
        // once five records exist, newer lines are clipped out of view.
        Text(
            text = controller.textContent,
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.LightGray),
            maxLines = 5,
            minLines = 5
        )
        Spacer(modifier = Modifier
            .fillMaxWidth()
            .height(2.dp)
            .background(Color.Gray))
        // This is the same controller instance the panel above reads from.
        content(controller)
    }
}
