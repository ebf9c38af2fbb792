/*
 * One-shot commands the share view model emits for the activity to carry out.
 */
package com.zalvono.pssd.ui.share_extension

sealed class ShareExtensionAction {
    data class ShowConfirmDialog(val title: String, val message: String) : ShareExtensionAction()
    object NavigateToUploadQueue : ShareExtensionAction()
    object None : ShareExtensionAction()
}
