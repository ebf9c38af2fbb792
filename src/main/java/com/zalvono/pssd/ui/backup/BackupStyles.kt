/*
 * Supplies Material 3 button colors for backup screens from LightMode palette entries. The getters
 * are composable because ButtonDefaults.buttonColors is a composable call.
 */
package com.zalvono.pssd.ui.backup

import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import com.zalvono.pssd.ui.LightMode

class BackupStyles {
    companion object {
        val appButtonColors: ButtonColors
            @Composable
            get() {
                return ButtonDefaults.buttonColors(
                    containerColor = LightMode.C20
                )
            }

        /**
         * Overrides both container and content colors, while appButtonColors overrides only the
         * container.
         */
        val freeUpSpaceButtonColors: ButtonColors
            @Composable
            get() {
                return ButtonDefaults.buttonColors(
                    containerColor = LightMode.C7,
                    contentColor = LightMode.C4
                )
            }
    }
}
