package com.zalvono.pssd.ui.files

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** The heading SortScreenPreviews shows above its list of sort rule headers. */
@Composable
fun PreviewHeader() {
    Text("SortRuleHeader")
}
