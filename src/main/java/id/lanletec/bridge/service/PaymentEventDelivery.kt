/*
 * Sends queued payment events to the backend in batches of up to ten and ends the pass at the
 * first failure. flush skips all work when the device is revoked or unpaired. Each success marks
 * the event delivered with the server's match data and records the sync time and a successful
 * delivery. A 401 or 403 whose text names a revoked or missing device marks the device revoked,
 * which blocks every later flush.
 */
package id.lanletec.bridge.service

import android.content.Context
import id.lanletec.bridge.api.BridgeApi
import id.lanletec.bridge.data.ActivityLogStore
import id.lanletec.bridge.data.PaymentEventStore
import id.lanletec.bridge.data.RecoveryStateStore
import id.lanletec.bridge.data.SecureStore
import java.util.concurrent.atomic.AtomicBoolean

object PaymentEventDelivery {
    private const val TAG = "LanletecPayDelivery"
    /**
     * Set while a flush runs and cleared in finally, so an exception never leaves it stuck at
     * true.
     */
    private val flushing = AtomicBoolean(false)

    fun flush(context: Context) {
        // If another thread holds the flag, this call does nothing, and the events it would have
        // sent stay queued for the next flush.
        if (!flushing.compareAndSet(false, true)) return
        try {
            val appContext = context.applicationContext
            val recoveryState = RecoveryStateStore(appContext)
            if (recoveryState.isRevoked()) {
                return
            }
            val secureStore = SecureStore(appContext)
            if (!secureStore.isPaired()) return
            val eventStore = PaymentEventStore(appContext)
            val pending = eventStore.readyForDelivery(limit = 10)
            for (event in pending) {
                val result = BridgeApi.sendPaymentEvent(appContext, event)
                if (!result.ok) {
                    // A missing or blank error text falls back to the status code, so a 500 with
                    // no message becomes "HTTP_500".
                    val reason = result.error?.takeIf { it.isNotBlank() } ?: "HTTP_${result.code}"
                    recoveryState.recordDeliveryFailure(reason)
                    if (isRevokedError(result.code, reason)) {
                        recoveryState.markRevoked(reason)
                        ActivityLogStore(appContext).append(
                            "warning",
                            "Perangkat dicabut",
                            "Backend menolak credential perangkat. Pairing ulang diperlukan."
                        )
                        // Returns without markRetry, so the event stays as it was, and the revoked
                        // state stops any further flush.
                        return
                    }
                    eventStore.markRetry(event.eventId, reason)
                    // The remaining events in this batch are left untouched until the next flush.
                    return
                }
                val json = result.json
                // match_status takes priority. If it is absent, a true matched flag yields
                // "matched", and a false or missing flag leaves the value null.
                val matchStatus = json?.optString("match_status")?.takeIf { it.isNotBlank() }
                    ?: json?.optBoolean("matched")?.takeIf { it }?.let { "matched" }
                eventStore.markDelivered(
                    eventId = event.eventId,
                    serverEventId = json?.optString("event_id")?.takeIf { it.isNotBlank() },
                    matchStatus = matchStatus,
                    matchedPaymentId = json?.optString("payment_id")?.takeIf { it.isNotBlank() }
                )
                secureStore.putLastSync(System.currentTimeMillis())
                recoveryState.recordDeliverySuccess()
                if (json?.optBoolean("matched") == true) {
                    ActivityLogStore(appContext).append(
                        "payment",
                        "Pembayaran dikirim dan cocok",
                        "${event.providerName} | Rp${event.amount} | PAID"
                    )
                }
            }
        } finally {
            flushing.set(false)
        }
    }

    private fun isRevokedError(code: Int, reason: String): Boolean {
        // Only authentication status codes qualify, so a 500 whose text mentions REVOKED is
        // handled as an ordinary retry.
        if (code != 401 && code != 403) {
            return false
        }
        // The check is a case-insensitive substring match, so both "device_revoked" and "Device
        // revoked by admin" qualify.
        val normalized = reason.uppercase()
        return normalized.contains("REVOKED") ||
            normalized.contains("DEVICE_NOT_FOUND") ||
            normalized.contains("DEVICE_DISABLED") ||
            normalized.contains("DEVICE_REVOKED")
    }
}
