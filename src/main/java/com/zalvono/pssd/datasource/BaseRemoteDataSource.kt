/*
 * Provides the shared plumbing for remote data sources: reading the stored connection settings,
 * obtaining a BeeDriveService from Koin and wrapping Retrofit calls. Subclasses read settings with
 * getConnectionConfig, build a service for a host alias with getBeeDriveService, and run requests
 * through safeApiCall, which turns them into NetworkResult and routes errors through the
 * ErrorHandlerManager.
 */
package com.zalvono.pssd.datasource

import android.content.Context
import com.google.gson.Gson
import com.zalvono.pssd.datasource.local.ConnectionConfig
import com.zalvono.pssd.datasource.local.Prefs
import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.base.WebApiResponse
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.di.BeeDriveServiceType
import com.zalvono.pssd.extension.safeApiCall
import com.zalvono.pssd.ui.base.ErrorHandlerManager
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import retrofit2.Response

open class BaseRemoteDataSource : KoinComponent {
    val context = get<Context>()

    // Stored connection config, falling back to the default one when nothing is saved
    private val connection: Flow<ConnectionConfig> = ConfigRepository.getDataStore(context).data.map {
        Gson().fromJson(it[Prefs.CONNECTION], ConnectionConfig::class.java)
            ?: Prefs.getConnectionConfig(context)
    }

    /**
     * first() reads the value current at call time and then stops collecting, so each call sees
     * the latest saved settings.
     */
    protected suspend fun getConnectionConfig(): ConnectionConfig = connection.first()

    protected fun getBeeDriveService(
        qcAlias: String,
        beeDriveServiceType: BeeDriveServiceType = BeeDriveServiceType.Normal
    ): BeeDriveService =
        get(named(beeDriveServiceType)) { parametersOf(buildAddress(qcAlias)) }

    private fun buildAddress(qcAlias: String) = "https://$qcAlias"

    protected suspend fun <T> safeApiCall(apiCall: suspend () -> Response<WebApiResponse<T>>): NetworkResult<T> =
        safeApiCall(get<ErrorHandlerManager>()) { apiCall() }
}
