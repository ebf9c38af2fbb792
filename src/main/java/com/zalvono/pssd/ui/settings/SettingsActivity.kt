/*
 * Hosts the settings area as a single Compose activity whose sub-screens are routes in one
 * navigation graph, all fed by three Koin-injected view models. The activity builds the UI once in
 * onCreate and, on every resume, asks the beta-program and settings view models to refresh. The
 * composable collects their state flows, routes user clicks back into view-model calls, and
 * overlays a beta dialog, a progress indicator and queued app actions on top of whichever route is
 * showing. Sub-screens return with popBackStack, while the root screen's close button finishes the
 * activity.
 */
package com.zalvono.pssd.ui.settings

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zalvono.pssd.R
import com.zalvono.pssd.beta.BetaProgram
import com.zalvono.pssd.ui.LightMode
import com.zalvono.pssd.ui.base.AppViewModel
import com.zalvono.pssd.ui.base.BaseBeeDriveActivity
import com.zalvono.pssd.ui.betaprogram.BetaProgramViewModel
import com.zalvono.pssd.ui.betaprogram.SettingBetaProgramScreen
import com.zalvono.pssd.ui.common.BeeTopBar
import com.zalvono.pssd.ui.common.BetaProgramDialog
import com.zalvono.pssd.ui.common.ProgressUI
import com.zalvono.pssd.ui.common.SystemBarsPaddingSurface
import com.zalvono.pssd.ui.common.handleUiAction
import com.zalvono.pssd.ui.home.navigateToScreen
import com.zalvono.pssd.ui.navigation.SettingsNavItem
import com.zalvono.pssd.ui.theme.CustomSystemBarsStyleTheme
import com.zalvono.pssd.util.Utils
import com.zalvono.sylibx.ui.documents.util.ContactSupportUtil
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Owns the view models and passes them into SettingsAppScreen, so every route shares the same
 * instances for the activity's lifetime.
 */
class SettingsActivity : BaseBeeDriveActivity() {

    /**
     * Its action list is drained by handleUiAction at the end of SettingsAppScreen.
     */
    private val appViewModel: AppViewModel by viewModel()
    private val settingsViewModel: SettingsViewModel by viewModel()
    private val betaProgramViewModel: BetaProgramViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the content is laid out edge to edge, with
        // SystemBarsPaddingSurface below supplying the system-bar insets.
        enableEdgeToEdge()

        setContent {
            // Remembered so the same MutableState survives recomposition; it starts as true and
            // nothing in this activity writes to it.
            val darkMode = remember { mutableStateOf(true) }
            CustomSystemBarsStyleTheme(darkMode) {
                SystemBarsPaddingSurface(LightMode.C18) {
                    SettingsAppScreen(
                        appViewModel = appViewModel,
                        settingsViewModel = settingsViewModel,
                        betaViewModel = betaProgramViewModel,
                        onBack = { finish() },
                    )
                }
            }
        }

    }

    /**
     * Runs on first start and on every return to the foreground, so beta status and cache usage
     * are re-read after time spent in another activity or app.
     */
    override fun onResume() {
        super.onResume()
        betaProgramViewModel.triggerAutoCheckBetaProgram()
        settingsViewModel.refreshCacheUsage()
    }
}

/**
 * Passing the view models in as parameters, rather than looking them up here, keeps this
 * composable tied to the instances the activity owns.
 */
@Composable
fun SettingsAppScreen(
    appViewModel: AppViewModel,
    settingsViewModel: SettingsViewModel,
    betaViewModel: BetaProgramViewModel,
    onBack: () -> Unit
) {
    // Captured at the top level for the beta dialog's confirm action, which is outside the
    // NavHost.
    val context = LocalContext.current
    // Remembered, so the back stack survives recomposition of this composable.
    val navController: NavHostController = rememberNavController()

    val appUiState by appViewModel.appUiState.collectAsState()
    val betaProgramUiState by betaViewModel.uiState.collectAsState()
    // Re-created whenever the beta program's progress bar visibility changes
    val progressBarVisible = remember(betaProgramUiState.isProgressBarVisible) {
        mutableStateOf(betaProgramUiState.isProgressBarVisible)
    }

    // The inner paddings from Scaffold go to the NavHost so route content is not drawn under
    // Scaffold's own slots.
    Scaffold { innerPaddings ->
        NavHost(
            navController = navController,
            startDestination = SettingsNavItem.Settings.screenRoute,
            modifier = Modifier.padding(innerPaddings)
        ) {
            // The start destination. Its top-bar close button calls onBack, which finishes the
            // whole activity because no route sits below this one.
            composable(route = SettingsNavItem.Settings.screenRoute) {
                // Read inside the destination so the click lambdas below open links and the log
                // screen with a context taken from composition.
                val localContextForLink = LocalContext.current
                // Collecting uiState inside each destination means only the visible route
                // recomposes when settings state changes.
                SettingsScreen(
                    uiState = settingsViewModel.uiState.collectAsState().value,
                    header = {
                        BeeTopBar(
                            title = stringResource(R.string.settings),
                            painter = painterResource(id = R.drawable.bt_close),
                            onBackClick = onBack
                        )
                    },
                    onUnpairClick = {
                        settingsViewModel.unpair()
                    },
                    onPhotosDisplayClick = {
                        navigateToScreen(
                            navController,
                            SettingsNavItem.SettingPhotosDisplay.screenRoute
                        )
                    },
                    onCacheManagementClick = {
                        settingsViewModel.refreshCacheUsage()
                        navigateToScreen(
                            navController,
                            SettingsNavItem.SettingCache.screenRoute
                        )
                    },
                    onAnalyticsClick = {
                        navigateToScreen(
                            navController,
                            SettingsNavItem.SettingAnalytics.screenRoute
                        )
                    },
                    onAboutClick = {},
                    onHelpClick = {
                        val helpUri = "https://shortlink.example/bdhelp"
                        Utils.openUrl(localContextForLink, helpUri)
                    },
                    onSupportGlobalClick = {
                        val helpUri = ContactSupportUtil.Region.GLOBAL.url
                        Utils.openUrl(localContextForLink, helpUri)
                    },
                    onSupportChinaClick = {
                        val helpUri = ContactSupportUtil.Region.CHINA.url
                        Utils.openUrl(localContextForLink, helpUri)
                    },
                    onPrivacyClick = {
                        val privacyUri = "https://www.vendor.example/company/legal/privacy"
                        Utils.openUrl(localContextForLink, privacyUri)
                    },
                    onBetaProgramClick = {
                        navigateToScreen(
                            navController,
                            SettingsNavItem.SettingBetaProgram.screenRoute
                        )
                    },
                    onVersionClick = {
                        settingsViewModel.checkToEnableLogSetting()
                    },
                    onLogClick = {
                        Utils.navigateToAppLogMainActivity(localContextForLink, settingsViewModel.getSynoURL())
                    }
                )
            }

            // The analytics toggle sends no value, so the view model decides the new setting from
            // its own current state.
            composable(route = SettingsNavItem.SettingAnalytics.screenRoute) {
                SettingAnalyticsScreen(
                    uiState = settingsViewModel.uiState.collectAsState().value,
                    onBackClick = {
                        navController.popBackStack()
                    },
                    onAnalyticsChange = {
                        settingsViewModel.switchAnalyticsSetting()
                    }
                )
            }

            // Reads the same beta state flow as the top level, so a check started here also drives
            // the dialog and progress indicator shown below.
            composable(route = SettingsNavItem.SettingBetaProgram.screenRoute) {
                SettingBetaProgramScreen(
                    uiState = betaViewModel.uiState.collectAsState().value,
                    onBackClick = {
                        navController.popBackStack()
                    },
                    onAutoCheckChanged = {
                        betaViewModel.toggleBetaProgramAllowNotification()
                    },
                    onCheckUpdatesClick = {
                        betaViewModel.checkBetaProgramNow()
                    }
                )
            }

            // The cache entry on the root screen refreshes usage before navigating here, so this
            // screen opens with current figures rather than the ones from the last resume.
            composable(route = SettingsNavItem.SettingCache.screenRoute) {
                SettingCacheScreen(
                    uiState = settingsViewModel.uiState.collectAsState().value,
                    onBack = {
                        navController.popBackStack()
                    },
                    onCacheLimitSelected = { newLimit: Long ->
                        settingsViewModel.changeCacheLimit(newLimit)
                    },
                    onClearCache = {
                        settingsViewModel.clearCache()
                    }
                )
            }

            // Both choices call the same method: original maps to isOriginalFormat = true and
            // "original and compatible" maps to false.
            composable(route = SettingsNavItem.SettingPhotosDisplay.screenRoute) {
                SettingPhotosDisplayScreen(
                    uiState = settingsViewModel.uiState.collectAsState().value,
                    onBackClick = {
                        navController.popBackStack()
                    },
                    onOriginalClick = {
                        settingsViewModel.changePhotosDisplayFormat(isOriginalFormat = true)
                    },
                    onOriginalAndCompatibleClick = {
                        settingsViewModel.changePhotosDisplayFormat(isOriginalFormat = false)
                    }
                )
            }
        }
    }

    // Emitted outside the NavHost, so the dialog can appear over any route. It shows only while
    // the state is non-null, and both buttons call dismissBetaDialog so it closes after either
    // choice.
    betaProgramUiState.settingBetaDialogState?.let {
        // On confirm, the beta program is opened first and the dialog is dismissed after, so the
        // dialog state is cleared even though the user has left for the beta program.
        BetaProgramDialog(
            dialogState = it,
            confirmButtonClick = {
                BetaProgram.openBetaProgram(context)
                betaViewModel.dismissBetaDialog()
            },
            dismissDialogClick = {
                betaViewModel.dismissBetaDialog()
            }
        )
    }

    // Gets the MutableState from the keyed remember above, not the raw Boolean, so it follows the
    // beta view model's isProgressBarVisible each time that flag changes.
    ProgressUI(
        show = progressBarVisible,
        s = betaProgramUiState.progressBarText
    )

    // Handle user interface actions that are triggered by the app view model
    handleUiAction(
        actionList = appUiState.actionList,
        onHandleAction = { appViewModel.deleteAction(it) }
    )
}
