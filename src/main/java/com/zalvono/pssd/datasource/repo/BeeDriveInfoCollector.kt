/*
 * Maps each network result to one text line naming the device that matches the repository's dsId.
 */
package com.zalvono.pssd.datasource.repo

import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.get_device_info.DeviceInfoData
import kotlinx.coroutines.flow.FlowCollector

/**
 * Wraps a downstream collector so BeeDriveInfoFlow can change each upstream value before passing
 * it on.
 */
class BeeDriveInfoCollector<T>(
    private val downstream: FlowCollector<String>,
    private val repository: PSSDRepository
) : FlowCollector<T> {

    // Emits "name:databaseId" of the single device whose database id matches the repository's dsId.
    override suspend fun emit(value: T) {
        // Any value that is not a NetworkResult throws ClassCastException here, and the flow
        // fails.
        val result = when (val loginResult = value as NetworkResult<*>) {
            is NetworkResult.Success -> {
                (loginResult.data as Iterable<*>).single {
                    // single throws if no device matches dsId or if more than one does, so each
                    // result must hold exactly one match.
                    repository.dsId == (it as DeviceInfoData?)?.serverInfo?.databaseId
                }.let {
                    // A null name becomes the text "null", while a null databaseId becomes empty,
                    // for example "null:".
                    val data = it as DeviceInfoData?
                    "${data?.name}:${data?.serverInfo?.databaseId ?: ""}"
                }
            }
            else -> {
                ""
            }
        }

        // A failed or loading result still emits, as an empty string.
        downstream.emit(result)
    }
}
