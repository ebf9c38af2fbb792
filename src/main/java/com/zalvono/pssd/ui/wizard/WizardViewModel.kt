package com.zalvono.pssd.ui.wizard

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.extension.post
import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.util.SingleLiveData

class WizardViewModel(
    val configRepository: ConfigRepository,
) : BaseViewModel() {
    // region Variables
    val navigationBarVisible: MutableState<Boolean> = mutableStateOf(false)

    // LiveData for UI state changes
    val uiStatusLiveData = SingleLiveData<UiStatus>()
    // endregion

    // region UI events
    /**
     * Method to handle UI events such as going to wizard2,  home or setting page.
     */
    fun onEvent(action: UiStatus) {
        // Every action, whether from a button or from checkWizardStatus, goes through this one
        // post on uiStatusLiveData.
        uiStatusLiveData.post(action)
    }

    /**
     * Navigation targets observed by the UI. A `when` over this sealed class must handle all four
     * objects.
     */
    sealed class UiStatus{
        data object GoToWizardBackup : UiStatus()
        data object GoToWizard2 : UiStatus()
        data object GoToHome : UiStatus()
        data object GoToSetting : UiStatus()
    }

    /**
     * Wizard progress states
     */
    enum class WizardStatus {
        PairedButNotWizardDone,
        NotPaired,
        WizardDone,
    }

    /**
     * Determines the current wizard status based on pairing and completion state.
     *
     * @param isPaired whether the device is paired
     * @param isWizardDone whether wizard setup is completed
     * @return [WizardStatus] representing the current onboarding progress
     */
    fun getWizardStatus(isPaired: Boolean, isWizardDone: Boolean): WizardStatus {
        // Not paired always gives NotPaired, even when isWizardDone is true. Example: (false,
        // true) gives NotPaired.
        return if (isPaired && !isWizardDone) {
            WizardStatus.PairedButNotWizardDone
        } else if (isPaired && isWizardDone) {
            WizardStatus.WizardDone
        } else {
            WizardStatus.NotPaired
        }
    }

    /**
     * Checks wizard status and triggers corresponding navigation event.
     *
     * If paired but wizard not done - go to backup wizard
     * If wizard done - go to home
     */
    fun checkWizardStatus(configRepository: ConfigRepository = this.configRepository) {
        // Both flags are read on IO before any event is posted, so the status comes from one pass
        // over the repository.
        launchOnIO {
            val isPaired = configRepository.haveConfig()
            val isWizardDone = configRepository.isWizardDone()
            val wizardStatus = getWizardStatus(isPaired, isWizardDone)
            // NotPaired posts nothing, so the current wizard page stays on screen.
            when (wizardStatus) {
                WizardStatus.PairedButNotWizardDone -> onEvent(UiStatus.GoToWizardBackup)
                WizardStatus.WizardDone -> onEvent(UiStatus.GoToHome)
                else -> Unit
            }
        }
    }
    // endregion

    // region UI Action

    /**
     *  Moves to Wizard2 page when wizard button is clicked.
     */
    fun wizardBtnClick(){
        onEvent(UiStatus.GoToWizard2)
    }

    /**
     *  Moves to Setting page when setting button is clicked.
     */
    fun settingBtnClick(){
        onEvent(UiStatus.GoToSetting)
    }
    // endregion
    fun setNavigationBarVisibility(value : Boolean){
        navigationBarVisible.value = value
    }
}
