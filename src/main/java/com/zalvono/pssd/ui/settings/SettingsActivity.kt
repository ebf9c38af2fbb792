package com.zalvono.pssd.ui.settings

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.base.AppViewModel
import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.ui.betaprogram.BetaProgramViewModel
import com.zalvono.pssd.ui.common.SystemBarsPaddingSurface
import com.zalvono.pssd.ui.theme.CustomSystemBarsStyleTheme
import org.koin.androidx.viewmodel.ext.android.viewModel

class SettingsActivity : BaseBeeDriveActivity() {

    /**
     * Koin view models are created lazily and kept across configuration changes.
     */
    private val appViewModel: AppViewModel by viewModel()
    private val settingsViewModel: SettingsViewModel by viewModel()
    private val betaProgramViewModel: BetaProgramViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        setContent {
            // Starts dark and survives recomposition only; `remember` is not saved state, so
            // recreating the activity resets it to true.
            val darkMode = remember { mutableStateOf(true) }
            CustomSystemBarsStyleTheme(darkMode) {
                SystemBarsPaddingSurface(LightMode.C18_0d7) {
                    AppScreen(
                        appViewModel = appViewModel,
                        settingsViewModel = settingsViewModel,
                        betaProgramViewModel = betaProgramViewModel,
                        onClose = { finish() },
                    )
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, not only at creation, so the beta check and
        // cache usage are refreshed after leaving and coming back.
        betaProgramViewModel.triggerAutoCheckBetaProgram()
        settingsViewModel.refreshCacheUsage()
    }
}
