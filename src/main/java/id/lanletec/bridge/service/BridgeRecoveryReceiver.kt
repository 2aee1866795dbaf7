/*
 * Reacts to system broadcasts by making sure periodic recovery work is scheduled, asking for a
 * listener rebind, and starting an immediate recovery run labelled with the broadcast that caused
 * it.
 */
package id.lanletec.bridge.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import id.lanletec.bridge.worker.BridgeRecoveryScheduler

class BridgeRecoveryReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // A null intent or a missing action becomes an empty string, which falls through to the
        // "receiver" reason below.
        val action = intent?.action.orEmpty()
        BridgeRecoveryScheduler.ensurePeriodic(context)
        BridgeRecoveryScheduler.requestListenerRebind(context)
        // The reason only labels the run, and any unlisted action, including an empty one, maps to
        // "receiver".
        BridgeRecoveryScheduler.kick(
            context,
            reason = when (action) {
                Intent.ACTION_BOOT_COMPLETED -> "boot_completed"
                Intent.ACTION_MY_PACKAGE_REPLACED -> "package_replaced"
                Intent.ACTION_USER_UNLOCKED -> "user_unlocked"
                else -> "receiver"
            }
        )
    }

    companion object {
        private const val TAG = "LanletecPayRecovery"
    }
}
