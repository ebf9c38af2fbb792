package com.zalvono.pssd.util

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.zalvono.pssd.datasource.local.ConnectionConfig
import com.zalvono.pssd.datasource.remote.base.NetworkResult
import com.zalvono.pssd.datasource.remote.connect.BeeDriveCertificateVerifier
import com.zalvono.pssd.datasource.remote.get_server_info.ServerInfoData
import com.zalvono.pssd.datasource.repo.ConfigRepository
import com.zalvono.pssd.datasource.repo.PSSDRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Checks the compatibility between the app and the PSSD server.
 * Obtains the server version via PSSDRepository,
 * and decides whether the user should be forced to update the App, recommended to update,
 * or the server should update.
 */
class CompatibilityChecker : KoinComponent {

    /** Result of the compatibility check */
    enum class CompatibilityResult {
        NotCheckedYet,
        UnexpectedServerVersion,
        ServerUpdateRequired,
        ServerUpdateRecommended,
        ClientUpdateRequired,
        ClientUpdateRecommended,
        Compatible;

        internal fun blocksTheApp(): Boolean {
            // Only the Required results block the app. The Recommended results do not.
            return this in listOf(ServerUpdateRequired, ClientUpdateRequired)
        }
    }

    internal companion object {
        /** Minimum interval between automatic checks. Manual checks ignore this. */
        internal var AUTO_CHECK_INTERVAL_MS = 30_000

        /** Compares the version numbers and determines the compatibility result */
        private fun compare(serverMajor: Int, serverMinor: Int, clientMajor: Int, clientMinor: Int): CompatibilityResult {
            return when {
                // The caller uses -1 when the request failed or the server sent no
                // mobileCompatibility.
                serverMajor < 0 || serverMinor < 0 -> CompatibilityResult.UnexpectedServerVersion
                // The major version is compared first, so a major difference outranks any minor
                // difference.
                serverMajor > clientMajor -> CompatibilityResult.ClientUpdateRequired
                clientMajor > serverMajor -> CompatibilityResult.ServerUpdateRequired
                serverMinor > clientMinor -> CompatibilityResult.ClientUpdateRecommended
                clientMinor > serverMinor -> CompatibilityResult.ServerUpdateRecommended
                else -> CompatibilityResult.Compatible
            }
        }
    }

    private val pssdRepository: PSSDRepository by inject()
    private val configRepository: ConfigRepository by inject()
    private val certificateVerifier: BeeDriveCertificateVerifier by inject()

    /** Result of the last check */
    val lastResult: CompatibilityResult?
        get() = synchronized(answerLock) { lastAnswer?.second ?: if (generation > 0) CompatibilityResult.NotCheckedYet else null }

    /** Gets whether the app is in a blocking state which requires version update */
    fun isBlockingUpdateRequired(): Boolean {
        return lastResult?.blocksTheApp() == true
    }

    /**
     * Forgets the last compatibility check result.
     * Invalidates all pending checks and resets the result and timing information,
     * so the next check always obtains a fresh result from the server.
     * Also publishes the **NotCheckedYet** state.
     */
    fun forget() = synchronized(answerLock) {
        generation++ // invalidates in-flight checks
        lastAnswer = null
        lastCheckTime = 0
        compatibilityResultLiveDate.postValue(CompatibilityResult.NotCheckedYet)
    }

    /** Publishes compatibility result to the caller.
     * Callback is executed only if the compatibility check finishes. */
    fun observeCheckResult(owner: LifecycleOwner, observer: Observer<CompatibilityResult>) =
        compatibilityResultLiveDate.observe(owner, observer)

    private val compatibilityResultLiveDate = SingleLiveData<CompatibilityResult>()

    private val checkMutex = Mutex()

    // All the following is guarded by answerLock:
    private var generation = 0L
    private var lastAnswer: Pair<ConnectionConfig, CompatibilityResult>? = null
    private var lastCheckTime = 0L
    private val answerLock = Any()

    /**
     * Checks the compatibility with the server and updates the compatibility information.
     * This variant is to be called explicitly on e.g. certain user actions.
     * Concurrent calls are serialized.
     * If there is no config available, result state **NotCheckedYet** is returned.
     * The result is accessible via the **observeCheckResult** callback.
     * @param manualCheck true = check explicitly requested, false = automatic check
     */
    suspend fun checkServerInfo(manualCheck: Boolean = false): CompatibilityResult = checkMutex.withLock {
        if (!configRepository.haveConfig()) { // ignore check if there is no server connected
            // This returns without posting, so observers are not notified.
            return CompatibilityResult.NotCheckedYet
        }

        // first validate that nothing was forgotten while the connection config was read
        val timeCheckDetectedGeneration = synchronized(answerLock) { generation }
        val askedConfig = configRepository.getConnectionConfig()
        synchronized(answerLock) {
            if (timeCheckDetectedGeneration != generation) {
                return@checkServerInfo CompatibilityResult.NotCheckedYet
            }
            // second perform a check of timing, unless the check is manual
            if (manualCheck || lastAnswer?.first != askedConfig || System.currentTimeMillis() - lastCheckTime >= AUTO_CHECK_INTERVAL_MS) {
                // The timestamp is set before the request, so a check that fails or is discarded
                // still delays the next automatic check by AUTO_CHECK_INTERVAL_MS.
                lastCheckTime = System.currentTimeMillis()
            } else { // not a manual check, it is too early, return the result of the last check
                // With no cached answer this falls through, and the server is still queried.
                lastAnswer?.second?.let { return@checkServerInfo it }
            }
        }

        // This still runs under checkMutex, so the network call is serialized with every other
        // check.
        return withContext(Dispatchers.IO) {
            val serverInfo = pssdRepository.getServerInfo()
            var majorServer = -1
            var minorServer = -1

            if (serverInfo is NetworkResult.Success) {
                majorServer = serverInfo.data.mobileCompatibility?.getMajor() ?: -1
                minorServer = serverInfo.data.mobileCompatibility?.getMinor() ?: -1
                serverInfo.data.supportReorgMediaByDate?.also { configRepository.saveReorgMediaByDateSupported(it) }
            }
            // A certificate refusal without any expected fingerprints is reported as a required server update.
            val checkResult = if (isRefusedWithNoFingerprint(serverInfo)) {
                CompatibilityResult.ServerUpdateRequired
            } else {
                // The client version here is 3.0. For example, server 3.2 gives
                // ClientUpdateRecommended, server 4.0 gives ClientUpdateRequired, and server 2.9
                // gives ServerUpdateRequired.
                compare(majorServer, minorServer, 3, 0)
            }
            val lastConfig = configRepository.getConnectionConfig()
            synchronized(answerLock) {
                // A result is discarded, and not posted, if forget() ran or the connection config
                // changed while the server was being queried.
                if (timeCheckDetectedGeneration != generation || lastConfig != askedConfig) {
                    return@withContext CompatibilityResult.NotCheckedYet // too late
                }
                // Do not replace a blocking result for the same config with "UnexpectedServerVersion".
                val lastResult = if (lastAnswer?.first == askedConfig) lastAnswer?.second else null
                val result = when {
                    checkResult != CompatibilityResult.UnexpectedServerVersion -> checkResult
                    lastResult?.blocksTheApp() == true -> lastResult
                    else -> checkResult
                }
                lastAnswer = Pair(askedConfig, result)
                // The value is posted because this runs on an IO thread.
                compatibilityResultLiveDate.postValue(result)
                result
            }
        }
    }

    /**
     * Detects that the certificate verifier refused the server while no expected
     * fingerprints are configured.
     *
     * Other certificate failures return false here and fall through to the normal
     * UnexpectedServerVersion handling.
     */
    private fun isRefusedWithNoFingerprint(result: NetworkResult<ServerInfoData>): Boolean {
        val exception = (result as? NetworkResult.Failure.Exception<*>)?.exception ?: return false
        if (!BeeDriveCertificateVerifier.isCertificateFailure(exception)) return false
        // A null fingerprint list counts as not refused. Only an empty list does.
        val expected = certificateVerifier.expectedFingerprints() ?: return false
        return expected.isEmpty()
    }
}
