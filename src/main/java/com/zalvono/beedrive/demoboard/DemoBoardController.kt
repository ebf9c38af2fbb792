package com.zalvono.beedrive.demoboard

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Controller class for DemoBoard. Records actions as lines of text shown in the board's text panel.
 */
class DemoBoardController internal constructor() {
    /**
     * Get text content
     */
    internal var textContent by mutableStateOf("")

    /**
     * Append [text] followed by a line break to the current content.
     */
    fun record(text: String) {
        // Assigning a new string writes the state, so the text panel recomposes.
        textContent += "$text\n"
    }
}
