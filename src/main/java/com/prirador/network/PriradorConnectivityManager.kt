package com.prirador.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

/**
 * Asks Android for the cellular network, so that requests can go over it even while Wi-Fi is on.
 */
class PriradorConnectivityManager(context: Context) {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Hands the cellular network to [onNetwork] once it is available, or null when Android finds
     * none within [TIMEOUT_MS].
     */
    fun requestNetwork(onNetwork: (Network?) -> Unit) {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .build()
        connectivityManager.requestNetwork(request, object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                onNetwork(network)
            }

            override fun onUnavailable() {
                onNetwork(null)
            }
        }, TIMEOUT_MS)
    }

    private companion object {
        const val TIMEOUT_MS = 5000
    }
}
