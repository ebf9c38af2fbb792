/*
 * Turns a scanned QR string into a device pairing. A short link is resolved through the repository
 * first, the text is parsed into a QRCodeResultObj, and then the flow from genParing is collected.
 * The work runs on the IO dispatcher in viewModelScope, and each outcome is reported through
 * updateStatus into uiStatusLiveData. Exceptions that escape the coroutine end up as
 * ResolveDynamicLinkError. On success, the token is stored before the compatibility check and the
 * paired notification run.
 */
package com.zalvono.pssd.old.pair

import android.net.Uri
import androidx.lifecycle.viewModelScope
import com.zalvono.pssd.R
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.get_pairing.GetPairingData
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import com.zalvono.pssd.ui.base.BaseViewModel
import com.zalvono.pssd.ui.base.PairStateManager
import com.zalvono.pssd.util.CompatibilityChecker
import com.zalvono.pssd.util.SingleLiveData
import com.zalvono.sylibx.applog.core.SyLog
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class QRCodeScannerViewModel : BaseViewModel(), KoinComponent {
    /**
     * Status values pushed to the UI. Each Failure subtype marks the stage at which pairing
     * stopped.
     */
    sealed class PairStatus {
        sealed class Failure : PairStatus() {
            data class ResolveDynamicLinkError(val message: String) : Failure()
            object ParseQrCodeError : Failure()
            data class UnexpectedError(val message: String) : Failure()
            object NetworkResultError : Failure()
            object QRCodeExpiredError : Failure()
        }

        object Success : PairStatus()
    }

    private val pssdRepository: PSSDRepository by inject()
    private val configRepository: ConfigRepository by inject()
    private val pairStateManager: PairStateManager by inject()

    private val compatibilityChecker by inject<CompatibilityChecker>()
    /**
     * In the shown code, this is written only inside updateStatus.
     */
    val uiStatusLiveData = SingleLiveData<PairStatus>()

    fun pairBeeDrive(scanResult: String) {
        viewModelScope.launch(
            CoroutineExceptionHandler { _, throwable ->
                showResolveDynamicLinkError(throwable)
            }
        ) {
            withContext(Dispatchers.IO) {
                // A short link without qc_alias is resolved to its target first. Any other scan is
                // used as the QR content as it is.
                val qrCodeContentString = if (isFirebaseShortDynamicLink(scanResult)) {
                    pssdRepository.parseRedirectLinkForNoGMS(scanResult)
                } else {
                    scanResult
                }
                // A null result ends the coroutine quietly, because parseQRCodeResultObj has
                // already posted the failure status.
                val obj = parseQRCodeResultObj(qrCodeContentString) ?: return@withContext
                pair(obj)
            }
        }
    }

    private fun showResolveDynamicLinkError(throwable: Throwable) {
        val errMsg = pssdRepository.getErrorMsg(
            R.string.error_pairing_failed_connect_beedrive_failed
        )

        SyLog.e("parse redirect link failed: $throwable")
        updateStatus(PairStatus.Failure.ResolveDynamicLinkError(errMsg))
    }

    /**
     * Logs a parse exception and maps it to a status. ParseFailedException becomes
     * ParseQrCodeError, and anything else becomes UnexpectedError, where a null message turns into
     * the text "null". Returning null tells the caller to stop. A parsed object is stored in the
     * repository before it is returned.
     */
    private fun parseQRCodeResultObj(url: String): QRCodeResultObj? {
        val obj = try {
            QRCodeResultObj.parse(url)
        } catch (e: Exception) {
            SyLog.e("parseQRCodeResultObj exception: $e")
            when (e) {
                is QRCodeResultObj.ParseFailedException -> {
                    updateStatus(PairStatus.Failure.ParseQrCodeError)
                    return null
                }
                else -> {
                    updateStatus(PairStatus.Failure.UnexpectedError(e.message.toString()))
                    return null
                }
            }
        }
        pssdRepository.setQRCodeResultObj(obj)
        return obj
    }

    /**
     * Each emitted result becomes a status. HttpError and Exception both become
     * NetworkResultError.
     */
    private suspend fun pair(resultObj: QRCodeResultObj) {
        pssdRepository.genParing().collect {
            when (it) {
                is NetworkResult.Failure.HttpError,
                is NetworkResult.Failure.Exception -> {
                    SyLog.e("pair failed: $it")
                    updateStatus(PairStatus.Failure.NetworkResultError)
                }

                is NetworkResult.Failure.ApiError -> {
                    SyLog.e("pair failed: $it")
                    // Web API error 114 means the QR code has expired
                    when (it.webApiErrorCode) {
                        114 -> updateStatus(PairStatus.Failure.QRCodeExpiredError)
                        else -> updateStatus(PairStatus.Failure.NetworkResultError)
                    }
                }

                is NetworkResult.Success -> {
                    onPairSuccess(it, resultObj) {
                        updateStatus(PairStatus.Success)
                    }
                }
            }
        }
    }

    /**
     * Success is posted only after every step below finishes. If one of them throws, pairDone is
     * skipped and the exception reaches the handler in pairBeeDrive.
     */
    private suspend fun onPairSuccess(
        networkResult: NetworkResult.Success<GetPairingData>,
        qrCodeResultObj: QRCodeResultObj,
        pairDone: () -> Unit
    ) {
        val token = networkResult.data.accessToken

        configRepository.saveConnectionConfig(qrCodeResultObj, token)
        pssdRepository.setAccessToken(token)

        compatibilityChecker.checkServerInfo()

        pairStateManager.notifyPaired()

        pairDone()
    }

    private fun isFirebaseShortDynamicLink(uriString: String): Boolean = runCatching {
        val uri = Uri.parse(uriString)
        uri.scheme == "https" && uri.host == "beedrive.page.link" &&
                uri.getQueryParameter("qc_alias") == null
    }.getOrDefault(false)

    /**
     * Callers run on the IO dispatcher, so the assignment is wrapped in launchOnMain instead of
     * being done directly.
     */
    private fun updateStatus(status: PairStatus) {
        launchOnMain {
            uiStatusLiveData.value = status
        }
    }
}
