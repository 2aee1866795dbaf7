/*
 * Receives posted notifications and sorts each one by package. A known provider's payment goes
 * into the payment queue; an unknown package or a notification the parser cannot read becomes a
 * provider discovery event. Both queues are written on the callback thread, and a single-thread
 * scheduler then delivers them. Connecting starts three repeating jobs (heartbeat, queue flush and
 * registry sync) and runs one forced sync and flush. Disconnecting or destroying shuts that
 * scheduler down, and disconnecting also asks for a rebind. Every job's exceptions are swallowed,
 * because a fixed-delay task that throws is never run again.
 */
package id.lanletec.bridge.service

import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import id.lanletec.bridge.api.BridgeApi
import id.lanletec.bridge.data.ActivityLogStore
import id.lanletec.bridge.data.PaymentEventStore
import id.lanletec.bridge.data.ProviderDiscoveryEventStore
import id.lanletec.bridge.data.ProviderDiscoveryStore
import id.lanletec.bridge.data.RecoveryStateStore
import id.lanletec.bridge.data.SecureStore
import id.lanletec.bridge.notification.GenericNotificationParser
import id.lanletec.bridge.notification.NotificationPaymentParser
import id.lanletec.bridge.notification.ProviderRegistry
import id.lanletec.bridge.util.AppIdentity
import id.lanletec.bridge.worker.BridgeRecoveryScheduler

import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlin.math.max

class LanletecNotificationListener : NotificationListenerService() {
    /**
     * This is null before connection and after a disconnect or destroy. While it is null, the
     * immediate flushes are skipped and stored events wait for a later flush.
     */
    private var scheduler: ScheduledExecutorService? = null

    override fun onListenerConnected() {
        super.onListenerConnected()
        ActivityLogStore(applicationContext).append(
            type = "system",
            title = "Notification listener aktif",
            detail = "LanletecPay Bridge siap mendeteksi pembayaran dan perubahan provider."
        )
        NetworkRecoveryMonitor.start(applicationContext)
        BridgeRecoveryScheduler.ensurePeriodic(applicationContext)
        BridgeRecoveryScheduler.kick(applicationContext, "listener_connected")
        // The loops are started before the one-off job so that the scheduler exists when execute
        // is called on it.
        startBackgroundLoops()
        scheduler?.execute {
            try {
                ProviderDiscoveryDelivery.syncRegistry(applicationContext, force = true)
                ProviderDiscoveryDelivery.flush(applicationContext)
                PaymentEventDelivery.flush(applicationContext)
            } catch (_: Exception) {
            }
        }
    }

    override fun onListenerDisconnected() {
        ActivityLogStore(applicationContext).append(
            type = "warning",
            title = "Notification listener terputus",
            detail = "Android memutus listener. LanletecPay mencoba menghubungkan kembali."
        )
        // shutdownNow interrupts the running job and drops the pending ones, so a new scheduler is
        // built on the next connection.
        scheduler?.shutdownNow()
        scheduler = null
        BridgeRecoveryScheduler.requestListenerRebind(applicationContext)
        BridgeRecoveryScheduler.kick(applicationContext, "listener_disconnected")
        super.onListenerDisconnected()
    }

    override fun onDestroy() {
        scheduler?.shutdownNow()
        scheduler = null
        super.onDestroy()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        if (sbn == null) return
        val sourcePackage = sbn.packageName ?: return
        val identity = AppIdentity.read(applicationContext, sourcePackage)
        val provider = ProviderRegistry.fromPackage(applicationContext, sourcePackage)
        val secureStore = SecureStore(applicationContext)
        val activeVerification = secureStore.activeProviderVerification()

        // Packages missing from the registry are recorded and sent to discovery with the reason
        // "unknown_package". They never reach the payment parser.
        if (provider == null) {
            ProviderDiscoveryStore(applicationContext).record(sourcePackage)
            enqueueDiscovery(sbn, identity, "unknown_package", activeVerification)
            return
        }

        // The counters are updated before parsing, so a provider notification that does not parse
        // is still counted and marked seen.
        secureStore.incrementNotification(sourcePackage, provider.code)
        secureStore.markProviderSeen(provider.code)

        val candidate = NotificationPaymentParser.parse(applicationContext, sbn, provider, identity)
        if (candidate == null) {
            // A known provider whose notification yields no candidate goes to discovery as
            // "parser_drift", so its amount can still be captured.
            enqueueDiscovery(sbn, identity, "parser_drift", activeVerification)
            return
        }
        val queued = PaymentEventStore(applicationContext).enqueue(candidate)
        // When the store does not queue the candidate, nothing is logged, kicked or flushed.
        if (!queued) return

        val formatted = NumberFormat.getNumberInstance(Locale("id", "ID")).format(candidate.amount)
        ActivityLogStore(applicationContext).append(
            type = "payment",
            title = "${candidate.providerName} | Rp$formatted",
            detail = "Pembayaran masuk terdeteksi | confidence ${candidate.confidence}% | masuk queue aman"
        )

        // The recovery work is kicked and an immediate flush is also queued on the scheduler. The
        // 15-second loop remains the fallback.
        BridgeRecoveryScheduler.kick(applicationContext, "payment_candidate")
        scheduler?.execute {
            try {
                PaymentEventDelivery.flush(applicationContext)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Builds a discovery event from the notification's generic parse. A still-valid provider
     * verification challenge can override the amount and raise the confidence.
     */
    private fun enqueueDiscovery(
        event: StatusBarNotification,
        identity: AppIdentity.Identity,
        reason: String,
        verification: SecureStore.ProviderVerificationContext? = null
    ) {
        val snapshot = NotificationPaymentParser.snapshot(applicationContext, event)
        val parsed = GenericNotificationParser.parseDiscovery(snapshot)
        val now = System.currentTimeMillis()
        // An expired verification is treated as absent, so it neither matches nor triggers the
        // "not read" log below.
        val activeVerification = verification?.takeIf { it.expiresAtMs > now }
        // A pending provider challenge counts as matched when its amount shows up in the notification.
        val challengeMatched = activeVerification?.let {
            // The challenge matches either by exact equality with the parsed amount or by finding
            // the challenge number in the notification text.
            parsed.amount == it.challengeAmount || snapshotMatchesChallenge(snapshot.joined(), it.challengeAmount)
        } == true
        val amount = if (challengeMatched) {
            activeVerification.challengeAmount
        } else {
            parsed.amount
        }
        // For example, a parsed confidence of 60 becomes 95 on a match, and 98 stays 98.
        val confidence = if (challengeMatched) max(parsed.confidence, 95) else parsed.confidence
        // With no amount the event is dropped. It is logged only while a verification is pending,
        // to show that the challenge notification was not read.
        if (amount == null) {
            if (activeVerification != null) {
                ActivityLogStore(applicationContext).append(
                    type = "notification",
                    title = "${activeVerification.providerCode} | notifikasi belum terbaca",
                    detail = "Package: ${event.packageName} | nominal challenge belum ditemukan"
                )
            }
            return
        }
        // This uses the same accepted amount range as the rule-based adapter: at least 1 and at
        // most 2,000,000,000.
        if (amount <= 0L || amount > 2_000_000_000L) return
        // A postTime of zero or less falls back to the current time.
        val postedAtMillis = if (event.postTime > 0L) event.postTime else now
        val fingerprint = NotificationPaymentParser.discoveryFingerprint(event, identity, amount)

        val stored = ProviderDiscoveryEventStore(applicationContext).enqueue(
            packageName = identity.packageName.ifBlank { event.packageName },
            certificateSha256 = identity.certificateSha256,
            appVersion = identity.appVersion,
            versionCode = identity.versionCode,
            amount = amount,
            occurredAt = postedAtMillis,
            fingerprint = fingerprint,
            confidence = confidence
        )
        // When the store does not keep the event, nothing is logged or flushed.
        if (!stored) return

        if (challengeMatched) {
            val formatted = NumberFormat.getNumberInstance(Locale("id", "ID")).format(amount)
            ActivityLogStore(applicationContext).append(
                type = "notification",
                title = "Challenge ${activeVerification.providerCode} cocok | Rp$formatted",
                detail = "Package: ${event.packageName} | confidence $confidence%"
            )
        }

        BridgeRecoveryScheduler.kick(applicationContext, "provider_discovery")
        scheduler?.execute {
            try {
                ProviderDiscoveryDelivery.flush(applicationContext)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Requires at least one payment keyword in the normalized text and then an exact numeric token
     * in the raw text. For 15000 the forms tried are "15000", "15.000" and "15,000". The digit
     * lookarounds reject "150000" and "115.000".
     */
    private fun snapshotMatchesChallenge(
        source: String,
        amount: Long
    ): Boolean {
        if (source.isBlank() || amount <= 0L) return false
        val normalized = source.lowercase(Locale.ROOT).replace(Regex("\\s+"), " ").trim()
        if (listOf("rp", "idr", "qris", "transaksi", "pembayaran", "bayar", "diterima", "merchant", "nominal", "masuk", "received", "payment")
                .none(normalized::contains)
        ) {
            return false
        }
        return setOf(
            amount.toString(),
            NumberFormat.getNumberInstance(Locale("id", "ID")).format(amount),
            NumberFormat.getNumberInstance(Locale.US).format(amount)
        ).any { candidate ->
            Regex("(?<!\\d)${Regex.escape(candidate)}(?!\\d)").containsMatchIn(source)
        }
    }

    private fun startBackgroundLoops() {
        // A new executor is created only when none exists or the old one has been shut down, so
        // repeated connections do not stack loops.
        if (scheduler != null && scheduler?.isShutdown == false) return
        scheduler = Executors.newSingleThreadScheduledExecutor().also { exec ->
            exec.scheduleWithFixedDelay({
                try {
                    val recovery = RecoveryStateStore(applicationContext)
                    if (recovery.isRevoked()) return@scheduleWithFixedDelay
                    if (SecureStore(applicationContext).isPaired()) {
                        val result = BridgeApi.heartbeat(applicationContext)
                        if (result.ok) recovery.recordHeartbeatSuccess()
                        else recovery.recordHeartbeatFailure(result.error)
                    }
                } catch (_: Exception) {}
            }, 1, 30, TimeUnit.SECONDS)
            // The queues are flushed every 15 seconds after 3 seconds, payments before discovery
            // events.
            exec.scheduleWithFixedDelay({
                try {
                    PaymentEventDelivery.flush(applicationContext)
                    ProviderDiscoveryDelivery.flush(applicationContext)
                } catch (_: Exception) {}
            }, 3, 15, TimeUnit.SECONDS)
            // A non-forced registry sync runs every 5 minutes, with the first run 10 minutes after
            // start. The forced sync on connect covers that gap.
            exec.scheduleWithFixedDelay({
                try {
                    ProviderDiscoveryDelivery.syncRegistry(applicationContext)
                } catch (_: Exception) {}
            }, 10, 5, TimeUnit.MINUTES)
        }
    }

    companion object {
        private const val TAG = "LanletecPayBridge"
    }
}
