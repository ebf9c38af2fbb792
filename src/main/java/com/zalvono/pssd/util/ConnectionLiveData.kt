/*
 * Reports whether the device has a usable internet connection as a LiveData boolean, tracking
 * networks through a ConnectivityManager callback only while observers are active. onActive builds
 * a fresh callback and registers it for networks with the internet capability, and onInactive
 * unregisters that same callback. The callback adds networks to validNetworks when they report
 * internet capability and removes them when lost. Each change recomputes the value through
 * checkValidNetworks.
 */
package com.zalvono.pssd.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import timber.log.Timber

class ConnectionLiveData(context: Context) : LiveData<Boolean>() {

    companion object {
        private const val TAG = "ConnectionLiveData"
    }

    private val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Networks currently seen as internet-capable; being a set, a repeated onAvailable for one
     * network counts only once.
     */
    private val validNetworks: MutableSet<Network> = HashSet()

    /**
     * Posts true only when the active network still reports capabilities and at least one tracked
     * network remains; postValue lets this run from any thread.
     */
    private fun checkValidNetworks() {
        postValue(cm.getNetworkCapabilities(cm.activeNetwork) != null && validNetworks.size > 0)
    }

    override fun onActive() {
        // Replaced on every activation, so onInactive unregisters whichever instance was stored
        // last.
        networkCallback = createNetworkCallback()
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        cm.registerNetworkCallback(networkRequest, networkCallback)
    }

    override fun onInactive() {
        cm.unregisterNetworkCallback(networkCallback)
    }

    private lateinit var networkCallback : ConnectivityManager.NetworkCallback
    private fun createNetworkCallback() = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            Timber.tag(TAG).d("onAvailable: $network")
            val hasCapability = cm.getNetworkCapabilities(network)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            Timber.tag(TAG).d("onAvailable: $network, $hasCapability")
            if (hasCapability == true) {
                CoroutineScope(Dispatchers.IO).launch(CoroutineExceptionHandler { _, exception ->
                    kotlin.run { Timber.tag(TAG).d(exception) }
                }) {
                    withContext(Dispatchers.Main) {
                        Timber.tag(TAG).d("onAvailable: adding network. %s", network)
                        validNetworks.add(network)
                        checkValidNetworks()
                    }
                }
            }
        }

        override fun onLost(network: Network) {
            Timber.tag(TAG).d("onLost: %s", network)
            validNetworks.remove(network)
            checkValidNetworks()
        }
    }
}
