/*
 * Sends locally recorded provider discovery events to the backend and acts on its verdict. flush
 * follows the same pattern as payment delivery: an atomic guard flag, revoked and pairing checks,
 * batches of ten, and a stop at the first failure with that event marked for retry. When the
 * backend reports a provider drift candidate with an inferred provider, the event has an amount,
 * and its confidence is at least 80, the discovery is turned into a payment candidate. That
 * candidate is queued and payment delivery is flushed at once. syncRegistry asks the backend to
 * sync the provider registry, but only on a paired device.
 */
package id.lanletec.bridge.service

import android.content.Context
import id.lanletec.bridge.api.BridgeApi
import id.lanletec.bridge.data.ActivityLogStore
import id.lanletec.bridge.data.PaymentEventStore
import id.lanletec.bridge.data.ProviderDiscoveryEventStore
import id.lanletec.bridge.data.RecoveryStateStore
import id.lanletec.bridge.data.SecureStore
import id.lanletec.bridge.notification.NotificationPaymentParser
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

object ProviderDiscoveryDelivery {
    private const val TAG = "LanletecPayProviderDiscovery"
    private val flushing = AtomicBoolean(false)

    fun flush(context: Context) {
        if (!flushing.compareAndSet(false, true)) return
        try {
            val appContext = context.applicationContext
            val recoveryState = RecoveryStateStore(appContext)
            if (recoveryState.isRevoked()) return
            val secureStore = SecureStore(appContext)
            if (!secureStore.isPaired()) return
            val store = ProviderDiscoveryEventStore(appContext)
            for (event in store.ready(10)) {
                val result = BridgeApi.sendProviderDiscovery(appContext, event)
                if (!result.ok) {
                    // Only the retry mark is recorded, and the remaining events in this batch wait
                    // for the next flush.
                    store.markRetry(event.discoveryId)
                    return
                }
                val json = result.json
                // A missing JSON body or a missing field counts as not verified.
                val verified = json?.optBoolean("verification_passed", false) == true
                val inferredProvider = json?.optString("inferred_provider").orEmpty()
                val reason = json?.optString("reason").orEmpty()
                // A blank provider_name falls back to the inferred provider, so the activity log
                // line below still names a provider.
                val providerName = json?.optString("provider_name").orEmpty().ifBlank { inferredProvider }
                // A confidence of exactly 80 qualifies, and 79 does not.
                val candidateConfidenceMet = event.confidence >= 80
                if (
                    reason == "provider_drift_candidate" &&
                    inferredProvider.isNotBlank() &&
                    event.amount != null &&
                    candidateConfidenceMet
                ) {
                    // A fresh random eventId is used instead of the discovery id, so each
                    // promotion becomes its own payment event.
                    val candidate = NotificationPaymentParser.Candidate(
                        eventId = UUID.randomUUID().toString(),
                        provider = inferredProvider,
                        providerName = providerName,
                        amount = event.amount,
                        sourcePackage = event.packageName,
                        sourceCertificateSha256 = event.certificateSha256,
                        sourceAppVersion = event.appVersion,
                        sourceVersionCode = event.versionCode,
                        occurredAt = event.occurredAt,
                        fingerprint = event.fingerprint,
                        confidence = event.confidence,
                        referenceHint = null
                    )
                    // When enqueue reports false, nothing is logged and no payment flush is
                    // started.
                    val enqueued = PaymentEventStore(appContext).enqueue(candidate)
                    if (enqueued) {
                        ActivityLogStore(appContext).append(
                            "payment",
                            "Perubahan provider terdeteksi",
                            "$providerName | package baru ${event.packageName} | pembayaran diteruskan aman"
                        )
                        try {
                            // PaymentEventDelivery has its own flag, so this nested flush can run
                            // while discovery flushing holds its flag. Exceptions are swallowed,
                            // so the discovery is still marked delivered below.
                            PaymentEventDelivery.flush(appContext)
                        } catch (_: Exception) {
                        }
                    }
                }
                // The event is marked delivered whether or not it was promoted to a payment.
                store.markDelivered(event.discoveryId)
                if (verified) {
                    ActivityLogStore(appContext).append(
                        "system",
                        "Verifikasi provider berhasil",
                        "${inferredProvider.ifBlank { "Provider" }} | ${event.packageName}"
                    )
                }
            }
        } finally {
            flushing.set(false)
        }
    }

    /**
     * force is passed straight to the backend call, and its result is discarded.
     */
    fun syncRegistry(context: Context, force: Boolean = false) {
        val appContext = context.applicationContext
        val secureStore = SecureStore(appContext)
        if (!secureStore.isPaired()) return
        // Kegagalan sinkron registry diabaikan.
        BridgeApi.syncProviderRegistry(appContext, force)
    }
}
