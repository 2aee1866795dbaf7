/*
 * Watches the default network and starts a recovery run when a network becomes available or gains
 * validated internet access. start registers one callback and keeps it in the singleton's fields.
 * Both callback paths go through kickDebounced, which shares lastKickAt, so a burst of network
 * events produces at most one kick every five seconds.
 */
package id.lanletec.bridge.service

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.SystemClock
import id.lanletec.bridge.worker.BridgeRecoveryScheduler

object NetworkRecoveryMonitor {
    private const val TAG = "LanletecPayRecovery"
    private const val DEBOUNCE_MS = 5_000L

    private val lock = Any()
    private var registered = false
    private var callback: ConnectivityManager.NetworkCallback? = null
    private var lastKickAt = 0L

    @Synchronized
    fun start(context: Context) {
        // Once registration succeeds, later calls return here. A failed registration leaves
        // registered false, so a later call tries again.
        if (registered) return
        // The callback keeps only the application context, so an activity passed in is not
        // retained.
        val appContext = context.applicationContext
        val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                kickDebounced(appContext, reason = "network_available")
            }

            override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
                val internet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                val validated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                // Both flags are required, so a network that has internet but has not been
                // validated does not start a kick.
                if (internet && validated) {
                    kickDebounced(appContext, reason = "network_capability")
                }
            }
        }
        try {
            manager.registerDefaultNetworkCallback(networkCallback)
            callback = networkCallback
            registered = true
        } catch (_: Exception) {
        }
    }

    private fun kickDebounced(context: Context, reason: String) {
        val now = SystemClock.elapsedRealtime()
        synchronized(lock) {
            // A lastKickAt of zero means no kick has happened yet, so the first event always
            // passes. For example, a kick at 10000 ms suppresses events until 15000 ms.
            if (lastKickAt > 0L && now - lastKickAt < DEBOUNCE_MS) return
            lastKickAt = now
        }
        // The scheduler call sits outside the lock, so other callbacks are not held up while it
        // runs.
        BridgeRecoveryScheduler.kick(context, reason)
    }
}
