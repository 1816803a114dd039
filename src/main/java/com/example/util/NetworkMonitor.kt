/*
 * Wraps ConnectivityManager for a one-time check and a stream of updates. The flow first emits the
 * current state, then registers a default-network callback, and it unregisters the callback when
 * collection stops.
 */
package com.example.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Reads connectivity from Android's ConnectivityManager: the state now, and a flow that emits
 * true or false whenever the default network comes or goes.
 */
class NetworkMonitor(context: Context) {
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * activeNetworkInfo is deprecated, hence the suppression.
     */
    @Suppress("DEPRECATION")
    fun isCurrentlyConnected(): Boolean = connectivityManager.activeNetworkInfo?.isConnected == true

    fun isOnlineFlow(): Flow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                // Another network may still be up after a loss, so the state is read again instead
                // of assumed false.
                trySend(isCurrentlyConnected())
            }
        }
        // Emitted before registering so collectors get a value at once; distinctUntilChanged then
        // drops repeats, so true followed by onAvailable's true yields one emission.
        trySend(isCurrentlyConnected())
        connectivityManager.registerDefaultNetworkCallback(callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.distinctUntilChanged()
}
