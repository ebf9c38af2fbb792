/*
 * Builds Retrofit [BeeDriveService] clients and caches them by base URL, then by service type.
 * Each lookup first aims the Koin-provided certificate verifier at the requested address, then
 * returns the cached service or builds one whose HTTP client depends on the service type.
 * releaseBeeDriveService drops every type cached for a URL, so later lookups rebuild them.
 */
package com.zalvono.pssd.util

import com.google.gson.GsonBuilder
import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.api.BeeDriveConverterFactory
import com.zalvono.pssd.datasource.remote.connect.BeeDriveCertificateVerifier
import com.zalvono.pssd.di.BeeDriveServiceType
import com.zalvono.pssd.di.SyHttpClientType
import com.zalvono.sylibx.syhttp3.SyHttpClient
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.qualifier.named
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Provides and caches [BeeDriveService] instances per base URL and service type.
 */
class BeeDriveServicePool: KoinComponent {

  /**
   * The outer key is the base URL exactly as passed in. One URL used with two service types gives
   * one outer entry holding two services.
   */
  private val beeDriveServiceCache: MutableMap<String,
    MutableMap<BeeDriveServiceType, BeeDriveService>> = mutableMapOf()

  private val gson by lazy {
    GsonBuilder().create()
  }

  fun getBeeDriveService(baseUrl: String, beeDriveServiceType: BeeDriveServiceType): BeeDriveService {
    // Runs on every call, before the cache lookup, whether or not the lookup hits.
    get<BeeDriveCertificateVerifier>().apply {
      setUserInputAddress(baseUrl)
      reportDowngradeOnce()
    }

    return beeDriveServiceCache[baseUrl]?.get(beeDriveServiceType)
      ?: createBeeDriveService(baseUrl, beeDriveServiceType)

  }

  fun releaseBeeDriveService(baseUrl: String) {
    beeDriveServiceCache.remove(baseUrl)?.clear()
  }

  private fun createBeeDriveService(
    baseUrl: String,
    beeDriveServiceType: BeeDriveServiceType
  ): BeeDriveService {

    val syHttpClient: SyHttpClient = getSyHttpClient(beeDriveServiceType)
    val retrofit = createRetrofit(syHttpClient, baseUrl)

    val beeDriveService = retrofit.create(BeeDriveService::class.java)

    // save to cache
    if (!beeDriveServiceCache.containsKey(baseUrl)) {
      beeDriveServiceCache[baseUrl] = mutableMapOf()
    }
    beeDriveServiceCache[baseUrl]?.put(beeDriveServiceType, beeDriveService)

    return beeDriveService
  }

  /**
   * @param [beeDriveServiceType] the bee drive service type will decide what kind of Syhttp client be used
   */
  private fun getSyHttpClient(beeDriveServiceType: BeeDriveServiceType): SyHttpClient {
    val syHttpClient: SyHttpClient = when (beeDriveServiceType) {
      // Only DownloadFile gets the download client; every other type shares the Normal one.
      BeeDriveServiceType.DownloadFile -> get(named(SyHttpClientType.DownloadFile))
      else -> get(named(SyHttpClientType.Normal))
    }
    return syHttpClient
  }

  private fun createRetrofit(syHttpClient: SyHttpClient, baseUrl: String): Retrofit {

    val retrofitBuilder = Retrofit.Builder()
      .baseUrl(baseUrl)
      .client(syHttpClient.client)

    retrofitBuilder.apply {
      // Retrofit asks converter factories in the order they were added, so this one sees each type
      // first and Gson handles what it declines.
      addConverterFactory(BeeDriveConverterFactory())
      addConverterFactory(GsonConverterFactory.create(gson))
    }
    return retrofitBuilder.build()
  }

}
