/*
 * Callbacks the wizard screen uses to move on and to request camera permission.
 */
package com.zalvono.pssd.ui.wizard

interface Wizard2Contract {
    fun goToNext()
    fun checkCameraPermission()
}
