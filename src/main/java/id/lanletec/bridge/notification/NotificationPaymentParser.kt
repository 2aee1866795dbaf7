/*
 * Turns a posted status-bar notification into a payment candidate. First, snapshot collects every
 * readable string from the notification: its standard text fields, text lines, strings nested in
 * the extras bundle, and the text views of its inflated RemoteViews. Next, parse offers that
 * snapshot to the provider's own adapter and falls back to GenericNotificationParser with the
 * provider's remote rules. A match is kept only at confidence 80 or more. The kept candidate gets
 * a random event id plus a SHA-256 fingerprint built from source fields, so the same notification,
 * package, signer, key, post time, provider and amount always hash alike.
 */
package id.lanletec.bridge.notification

import android.app.Notification
import android.content.Context
import android.os.Bundle
import android.service.notification.StatusBarNotification
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import id.lanletec.bridge.notification.adapters.NotificationSnapshot
import id.lanletec.bridge.notification.adapters.ProviderAdapters
import id.lanletec.bridge.util.AppIdentity

import java.security.MessageDigest
import java.util.UUID

object NotificationPaymentParser {
    /**
     * eventId differs on every parse call, even for the same notification. fingerprint is the
     * stable key for recognising repeats.
     */
    data class Candidate(
        val eventId: String,
        val provider: String,
        val providerName: String,
        val amount: Long,
        val sourcePackage: String,
        val sourceCertificateSha256: String?,
        val sourceAppVersion: String?,
        val sourceVersionCode: String?,
        val occurredAt: Long,
        val fingerprint: String,
        val confidence: Int,
        val referenceHint: String?
    )

    fun parse(
        context: Context,
        sbn: StatusBarNotification,
        provider: ProviderRegistry.Provider,
        identity: AppIdentity.Identity = AppIdentity.read(context, sbn.packageName)
    ): Candidate? {
        val snapshot = snapshot(context, sbn)
        /**
         * Remote rules are only read by the generic fallback, and a null rule set is passed
         * through as is.
         */
        val rule = RemoteProviderRegistry.byCode(context, provider.code)?.rules
        /**
         * The provider adapter wins whenever it returns a result; the generic parser runs only
         * when no adapter exists or the adapter returns null.
         */
        val payment = ProviderAdapters.byCode(provider.code)?.parse(snapshot)
            ?: GenericNotificationParser.parseKnown(snapshot, rule)
            ?: return null
        // Discard weak matches.
        if (payment.confidence < 80) return null
        /**
         * A post time of zero or less falls back to the current clock. The fingerprint then
         * depends on when parsing happened, so it no longer repeats.
         */
        val occurredAt = sbn.postTime.takeIf { it > 0L } ?: System.currentTimeMillis()
        val eventId = UUID.randomUUID().toString()
        /**
         * Field order and the '|' separators define the fingerprint, so changing either changes
         * every hash. A missing certificate or key becomes an empty field. For example, package a,
         * no certificate, key k, time 5, provider x and amount 1000 hash "a||k|5|x|1000".
         */
        val fingerprint = sha256Hex(
            buildString {
                append(sbn.packageName).append('|')
                append(identity.certificateSha256 ?: "").append('|')
                append(sbn.key ?: "").append('|')
                append(occurredAt).append('|')
                append(provider.code).append('|')
                append(payment.amount)
            }
        )
        return Candidate(
            eventId = eventId,
            provider = provider.code,
            providerName = provider.displayName,
            amount = payment.amount,
            sourcePackage = sbn.packageName,
            sourceCertificateSha256 = identity.certificateSha256,
            sourceAppVersion = identity.appVersion,
            sourceVersionCode = identity.versionCode,
            occurredAt = occurredAt,
            fingerprint = fingerprint,
            confidence = payment.confidence,
            referenceHint = payment.referenceHint
        )
    }

    /**
     * Uses the same fields as parse but leaves out the provider code, and an unknown amount
     * becomes an empty last field. Its hashes therefore never match parse's fingerprints for the
     * same notification.
     */
    fun discoveryFingerprint(
        sbn: StatusBarNotification,
        identity: AppIdentity.Identity,
        amount: Long?
    ): String = sha256Hex(
        listOf(
            sbn.packageName,
            identity.certificateSha256 ?: "",
            sbn.key ?: "",
            (sbn.postTime.takeIf { it > 0L } ?: System.currentTimeMillis()).toString(),
            amount?.toString() ?: ""
        ).joinToString("|")
    )

    fun snapshot(context: Context, sbn: StatusBarNotification): NotificationSnapshot {
        val notification = sbn.notification
        val extras = notification.extras
        val textLines = extras?.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)
            ?.mapNotNull { it?.toString()?.trim() }
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        // Keys are sorted so the string order, and which strings survive the 60 cap, does not
        // depend on bundle order. A key whose value throws on read adds nothing.
        val extraStrings = extras?.let { bundle ->
            bundle.keySet()
                .sorted()
                .flatMap { key ->
                    try {
                        bundle.get(key).collectTextValues()
                    } catch (e: Exception) {
                        emptyList()
                    }
                }
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .take(60)
        } ?: emptyList()
        val remoteViewStrings = extractRemoteViewTexts(context, notification)
        // Extras strings come before RemoteViews strings, so they take priority when the combined
        // list is cut to 80.
        return NotificationSnapshot(
            title = extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()?.trim().orEmpty(),
            text = extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()?.trim().orEmpty(),
            bigText = extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString()?.trim().orEmpty(),
            subText = extras?.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()?.trim().orEmpty(),
            textLines = textLines,
            tickerText = notification.tickerText?.toString()?.trim().orEmpty(),
            extraTexts = (extraStrings + remoteViewStrings)
                .map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()
                .take(80)
        )
    }

    private fun extractRemoteViewTexts(context: Context, notification: Notification): List<String> {
        val remoteViews = listOfNotNull(
            notification.contentView,
            notification.bigContentView,
            notification.headsUpContentView
        )
        if (remoteViews.isEmpty()) return emptyList()

        val found = mutableListOf<String>()
        for (remoteView in remoteViews) {
            try {
                // Applying with a null parent inflates a detached view tree just for reading its
                // text.
                collectViewTexts(remoteView.apply(context, null), found)
            } catch (e: Exception) {
                // Skip views that fail to inflate.
            }
        }

        return found
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()
            .take(60)
    }

    private fun collectViewTexts(view: View?, output: MutableList<String>, depth: Int = 0) {
        // Recursion stops below depth 12 or once 80 strings are held. The caller's list is shared
        // across all three RemoteViews, so an earlier view can fill the limit.
        if (view == null || depth > 12 || output.size >= 80) return
        if (view is TextView) {
            view.text?.toString()?.trim()?.takeIf { it.isNotBlank() }?.let(output::add)
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) {
                collectViewTexts(view.getChildAt(index), output, depth + 1)
                // Rechecked after each child so the loop stops as soon as the cap is hit.
                if (output.size >= 80) return
            }
        }
    }

    private fun Any?.collectTextValues(depth: Int = 0): List<String> {
        // The top-level value is depth 0, so strings nested up to four levels deep are read.
        // Numbers and other non-text values give nothing.
        if (this == null || depth > 3) return emptyList()
        return when (this) {
            is CharSequence -> listOf(toString())
            is Bundle -> keySet().flatMap { key ->
                try {
                    get(key).collectTextValues(depth + 1)
                } catch (e: Exception) {
                    emptyList()
                }
            }
            is Array<*> -> flatMap { it.collectTextValues(depth + 1) }
            is Iterable<*> -> flatMap { it.collectTextValues(depth + 1) }
            else -> emptyList()
        }
    }

    private fun sha256Hex(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte becomes two lower-case hex digits, giving a 64-character string.
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }
}
