/*
 * Builds the Koin module for the app's HTTP stack. A logging interceptor (logging off), one
 * certificate verifier and one 100 MiB disk cache are shared by three named clients. All three are
 * made by the same builder helper, differ only in read timeout and the name given to the
 * certificate failure interceptor, and are then wrapped by the verifier. Services come from a pool
 * keyed by base URL. The image loader reuses the Normal client. A separate plain OkHttpClient is
 * also provided.
 */
package com.zalvono.pssd.di

import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.ImageDecoderDecoder
import com.zalvono.pssd.datasource.remote.BeeDriveService
import com.zalvono.pssd.datasource.remote.connect.ApiLogInterceptor
import com.zalvono.pssd.datasource.remote.connect.BeeDriveCertificateFailureInterceptor
import com.zalvono.pssd.datasource.remote.connect.BeeDriveCertificateVerifier
import com.zalvono.pssd.datasource.remote.connect.RetryInterceptor
import com.zalvono.pssd.util.BeeDriveServicePool
import com.zalvono.sylibx.syhttp3.SyHttpClient
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

val httpModule = module {

    single {
        // At level NONE this interceptor logs nothing, but the helper still adds it to every
        // client.
        HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.NONE
        }
    }

    single {
        // A single instance serves two roles: it wraps each built client, and it sits inside each
        // client's failure interceptor.
        BeeDriveCertificateVerifier(androidContext())
    }

    // 100 * 1024 * 1024 = 104,857,600 bytes (100 MiB) under cacheDir/http_cache; one Cache object
    // for that directory, shared by every client built below.
    single {
        Cache(File(androidContext().cacheDir, "http_cache"), 100L * 1024L * 1024L)
    }

    // Keeps the helper's defaults unchanged: 20 s connect and 2 min read and write.
    single(qualifier = named(SyHttpClientType.Normal)) {
        createSyInternalOkHttpClientBuilder(
            cache = get<Cache>(),
            httpLoggingInterceptor = get<HttpLoggingInterceptor>(),
            clientType = SyHttpClientType.Normal,
            certificateVerifier = get<BeeDriveCertificateVerifier>()
        )
            .build()
            .let { client -> get<BeeDriveCertificateVerifier>().newVerifiedClient(client) }
    }

    single<SyHttpClient>(qualifier = named(SyHttpClientType.DownloadFile)) {
        // In OkHttp a read timeout of 0 disables the timeout, and it replaces the helper's
        // 2-minute value. Connect and write limits stay as the helper set them.
        createSyInternalOkHttpClientBuilder(
            cache = get<Cache>(),
            httpLoggingInterceptor = get<HttpLoggingInterceptor>(),
            clientType = SyHttpClientType.DownloadFile,
            certificateVerifier = get<BeeDriveCertificateVerifier>()
        )
            // No read timeout for file downloads
            .readTimeout(0, TimeUnit.MINUTES)
            .build()
            .let { client -> get<BeeDriveCertificateVerifier>().newVerifiedClient(client) }
    }

    // The 15-second read timeout replaces the helper's 2 minutes, so a stalled image response
    // fails sooner than on the other clients.
    single(qualifier = named(SyHttpClientType.GlideImage)) {
        createSyInternalOkHttpClientBuilder(
            cache = get<Cache>(),
            httpLoggingInterceptor = get<HttpLoggingInterceptor>(),
            clientType = SyHttpClientType.GlideImage,
            certificateVerifier = get<BeeDriveCertificateVerifier>()
        )
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
            .let { client -> get<BeeDriveCertificateVerifier>().newVerifiedClient(client) }
    }

    single {
        BeeDriveServicePool()
    }

    // As a factory, this resolves again on every injection with the given baseUrl. Whether an
    // instance is reused is left to the singleton pool.
    factory<BeeDriveService>(qualifier = named(BeeDriveServiceType.Normal)) { (baseUrl: String) ->
        get<BeeDriveServicePool>().getBeeDriveService(
            baseUrl = baseUrl,
            beeDriveServiceType = BeeDriveServiceType.Normal,
        )
    }

    factory<BeeDriveService>(qualifier = named(BeeDriveServiceType.DownloadFile)) { (baseUrl: String) ->
        get<BeeDriveServicePool>().getBeeDriveService(
            baseUrl = baseUrl,
            beeDriveServiceType = BeeDriveServiceType.DownloadFile,
        )
    }

    single<ImageLoader> {
        // Passes the Normal client's underlying OkHttp client, so image requests share its cache,
        // interceptors and connection pool.
        get<SyHttpClient>(named(SyHttpClientType.Normal))
            .let { syHttpClient ->
                ImageLoader.Builder(androidContext())
                    .okHttpClient(syHttpClient.client)
                    .components(
                        ComponentRegistry.Builder().apply {
                            add(ImageDecoderDecoder.Factory())
                        }.build()
                    )
            }.build()
    }

    single {
        // This client has no cache, no interceptors and no certificate wrapping. Because redirects
        // are off, 3xx responses reach the caller as they are.
        OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(2, TimeUnit.MINUTES)
            .writeTimeout(2, TimeUnit.MINUTES)
            .followRedirects(false)
            .build()
    }
}

private fun createSyInternalOkHttpClientBuilder(
    cache: Cache,
    httpLoggingInterceptor: HttpLoggingInterceptor,
    clientType: SyHttpClientType,
    certificateVerifier: BeeDriveCertificateVerifier
): OkHttpClient.Builder {
    // Application interceptors run in the order they are added: API log, retry, HTTP logging, then
    // the certificate failure interceptor, which is added last.
    val builder = OkHttpClient.Builder()
        .addInterceptor(ApiLogInterceptor())
        .addInterceptor(RetryInterceptor())

    builder.addInterceptor(httpLoggingInterceptor)

    builder.cache(cache)
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(2, TimeUnit.MINUTES)
        .readTimeout(2, TimeUnit.MINUTES)
        .connectionPool(ConnectionPool(32, 5, TimeUnit.MINUTES))

    builder.addInterceptor(
        BeeDriveCertificateFailureInterceptor(
            clientName = clientType.name,
            verifier = certificateVerifier
        )
    )

    return builder
}
