/*
 * Stores the session's last completion time on the view model, in milliseconds.
 */
package com.zalvono.pssd.ui.homemain

import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.get_session.GetSessionData

internal fun updateLastCompleteTime(
    viewModel: HomeMainViewModel,
    result: NetworkResult<GetSessionData>,
) {
    // Callers must pass a Success; any other result makes this cast throw.
    result as NetworkResult.Success
    // Seconds times 1000 gives milliseconds; a null time becomes 0.
    viewModel.lastCompleteTime.value = (result.data.lastCompleteTime ?: 0L) * 1000
}
