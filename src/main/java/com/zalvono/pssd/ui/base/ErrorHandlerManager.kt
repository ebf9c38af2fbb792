/*
 * Turns a web API error into a pairing-state change: when the error is present and its code counts
 * as an unpairing cause, the injected PairStateManager is asked to move to RequestUnpair, which it
 * accepts only from Paired. It also holds error-code constants shared by callers.
 */
package com.zalvono.pssd.ui.base

import android.content.Context
import com.zalvono.pssd.datasource.remote.base.WebApiError
import com.zalvono.pssd.datasource.remote.base.isErrorCodeDueToUnpaired
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class ErrorHandlerManager(private val context: Context) : KoinComponent {

    /**
     * The codes are grouped by where they come from; nothing in this class reads them.
     */
    companion object {
        const val DRIVE_ERR_OP_FAILED = 1000
        const val DRIVE_ERR_NODE_NOT_EXIST = 1003
        const val DRIVE_ERR_NO_AVAILABLE_STORAGE = 1014
        const val DRIVE_ERR_NAME_EXIST = 1022
        const val DRIVE_ERR_ACCESS_TOKEN_INVALID = 1031
        const val DRIVE_ERR_NAME_INVALID = 1032
        const val DRIVE_ERR_PATH_TOO_LONG = 1034
        const val DRIVE_ERR_NAME_TOO_LONG = 1035

        const val HANDLER_ERR_GENERIC = 401
        const val HANDLER_ERR_NOT_PAIRING = 118
        const val HANDLER_ERR_PARAMETER_INVALID = 114
        const val HANDLER_ERR_NO_SUCH_VOLUME = 601

        const val ALREADY_CREATE_SESSION = 119

        const val HTTP_BAD_REQUEST = 400
        const val HTTP_INSUFFICIENT_STORAGE = 507
    }

    /**
     * Koin resolves this lazily on first use, so PairStateManager must be registered before
     * checkToRequestUnpair runs.
     */
    private val pairStateManager by inject<PairStateManager>()

    /**
     * A null error is ignored. Repeated calls do no harm, since the state machine refuses
     * RequestUnpair unless the current state is Paired.
     */
    fun checkToRequestUnpair(error: WebApiError?) {
        if (error != null && error.code.isErrorCodeDueToUnpaired()) {
            pairStateManager.notifyRequestUnpair()
        }
    }
}
