/*
 * Hosts the first wizard screen and routes the user according to status values from a
 * Koin-provided WizardViewModel. The activity first observes uiStatusLiveData, then asks the view
 * model to check the wizard status and reports whether the navigation bar is visible. Each status
 * opens another screen, and every status except GoToSetting also finishes this activity.
 */
package com.zalvono.pssd.ui.wizard

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import com.zalvono.pssd.ui.home.HomeActivity
import com.zalvono.pssd.ui.settings.SettingsActivity
import com.zalvono.pssd.ui.wizard.WizardViewModel.UiStatus
import org.koin.androidx.viewmodel.ext.android.viewModel

class WizardActivity: AppCompatActivity() {
    private val viewModel: WizardViewModel by viewModel()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        setContent {
            WizardUI(viewModel)
        }

        viewModel.uiStatusLiveData.observe(this) {
            when (it) {
                UiStatus.GoToWizard2 -> {
                    Wizard2Activity.openActivity(this)
                    finish()
                }
                UiStatus.GoToHome -> {
                    HomeActivity.startActivity(this)
                    finish()
                }
                // Settings opens on top without finish, so pressing back returns to this wizard.
                UiStatus.GoToSetting -> {
                    navigateToSettingActivity()
                }
                UiStatus.GoToWizardBackup -> {
                    WizardBackupActivity.reEnterActivity(this)
                    finish()
                }
            }
        }
        viewModel.checkWizardStatus()

        viewModel.setNavigationBarVisibility(isNavigationBarVisible(this))
    }

    /**
     * Reports visible unless SYSTEM_UI_FLAG_HIDE_NAVIGATION is set in the decor view's flags. For
     * example, flags holding only that bit mask to a non-zero value, so the method returns false.
     */
    private fun isNavigationBarVisible(activity: Activity): Boolean {
        val decorView = activity.window.decorView
        val uiVisibility = decorView.systemUiVisibility
        return (uiVisibility and View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
    }

    private fun navigateToSettingActivity() {
        val intent = Intent(this, SettingsActivity::class.java)
        startActivity(intent)
    }
}
