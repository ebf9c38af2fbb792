/*
 * Thrown where a NetworkResult.Success was expected; its message embeds the actual result.
 */
package com.zalvono.pssd.datasource.remote.base

class NonSuccessNetworkResultException(
    networkResult: NetworkResult<*>
) : IllegalStateException(
    "NetworkResult is not a NetworkResult.Success, please check code about error handling, networkResult: $networkResult"
)
