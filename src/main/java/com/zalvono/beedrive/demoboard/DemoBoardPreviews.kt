/*
 * Shows a demo board whose single button logs a line on each click.
 */
package com.zalvono.beedrive.demoboard

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
fun DemoBoardPreview() {
    Column {
        // No controller is passed, so the board uses its default remembered one.
        DemoBoard(content = { controller ->
            TextButton(
                onClick = { controller.record("click 'Hello World'") }
            ) {
                Text(text = "Hello World")
            }
        })
    }
}
