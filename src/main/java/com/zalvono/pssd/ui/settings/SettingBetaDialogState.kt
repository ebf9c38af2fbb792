/*
 * Two singleton states: a beta version is either available or not.
 */
package com.zalvono.pssd.ui.settings

sealed class SettingBetaDialogState {
  object NoBetaVersion : SettingBetaDialogState()
  object HasBetaVersion : SettingBetaDialogState()
}
