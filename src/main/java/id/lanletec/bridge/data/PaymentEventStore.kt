/*
 * Keeps a persistent outbox of payment events parsed from notifications, stored as one JSON array
 * string in SharedPreferences. Every public method takes a shared lock, reads the whole array,
 * changes it and writes it back, so calls never interleave within one process. Events enter
 * through enqueue, the sender pulls due ones with readyForDelivery, then reports each outcome
 * through markDelivered or markRetry. Every write trims expired delivered events and caps the list
 * size.
 */
package id.lanletec.bridge.data

import android.content.Context
import android.content.SharedPreferences
import id.lanletec.bridge.notification.NotificationPaymentParser
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.abs

class PaymentEventStore(context: Context) {
    private val prefs = context.getSharedPreferences("lanletec_bridge", Context.MODE_PRIVATE)

    data class Event(
        val eventId: String,
        val provider: String,
        val providerName: String,
        val amount: Long,
        val sourcePackage: String,
        val occurredAt: Long,
        val fingerprint: String,
        val confidence: Int,
        val referenceHint: String?,
        val createdAt: Long,
        val attemptCount: Int,
        val nextAttemptAt: Long,
        val lastAttemptAt: Long?,
        val lastError: String?,
        val deliveredAt: Long?,
        val serverEventId: String?,
        val matchStatus: String?,
        val matchedPaymentId: String?,
    ) {
        // Delivery state rests on deliveredAt alone; readRaw turns a stored 0 or a missing field
        // into null.
        val isDelivered get() = deliveredAt != null
    }

    /**
     * Returns false and stores nothing for a duplicate. New events go to index 0, so the list
     * stays newest-first, which recent and trim rely on.
     */
    fun enqueue(candidate: NotificationPaymentParser.Candidate): Boolean = synchronized(lock) {
        val current = readRaw().toMutableList()
        // Same fingerprint, or same provider and amount seen within the dedupe window.
        val duplicate = current.any {
            // Stored delivered events count too. abs makes the window symmetric: the same provider
            // and amount 8 s earlier or later is rejected, but 12 s apart is kept.
            it.fingerprint == candidate.fingerprint ||
                (it.provider == candidate.provider && it.amount == candidate.amount && abs(it.occurredAt - candidate.occurredAt) <= DEDUPE_WINDOW_MS)
        }
        if (duplicate) return false
        val now = System.currentTimeMillis()
        // nextAttemptAt = now makes the event due at once.
        current.add(0, Event(
            eventId = candidate.eventId,
            provider = candidate.provider,
            providerName = candidate.providerName,
            amount = candidate.amount,
            sourcePackage = candidate.sourcePackage,
            occurredAt = candidate.occurredAt,
            fingerprint = candidate.fingerprint,
            confidence = candidate.confidence,
            referenceHint = candidate.referenceHint,
            createdAt = now,
            attemptCount = 0,
            nextAttemptAt = now,
            lastAttemptAt = null,
            lastError = null,
            deliveredAt = null,
            serverEventId = null,
            matchStatus = null,
            matchedPaymentId = null,
        ))
        trim(current)
        writeRaw(current)
        true
    }

    /**
     * Due means undelivered with nextAttemptAt reached. The oldest are returned first, and the
     * limit is clamped, so 0 becomes 1 and 100 becomes 25.
     */
    fun readyForDelivery(now: Long = System.currentTimeMillis(), limit: Int = 10): List<Event> = synchronized(lock) {
        readRaw()
            .filter { !it.isDelivered && it.nextAttemptAt <= now }
            .sortedBy { it.createdAt }
            .take(limit.coerceIn(1, 25))
    }

    /**
     * An unknown eventId changes no event, but the list is still trimmed and rewritten.
     */
    fun markDelivered(
        eventId: String,
        serverEventId: String?,
        matchStatus: String?,
        matchedPaymentId: String?,
    ) = synchronized(lock) {
        val now = System.currentTimeMillis()
        val next = readRaw().map {
            if (it.eventId == eventId) {
                it.copy(
                    deliveredAt = now,
                    lastAttemptAt = now,
                    lastError = null,
                    serverEventId = serverEventId,
                    matchStatus = matchStatus,
                    matchedPaymentId = matchedPaymentId,
                )
            } else it
        }.toMutableList()
        trim(next)
        writeRaw(next)
    }

    /**
     * Errors are cut to 180 characters. The delay grows with the attempt count from
     * RETRY_DELAYS_MS.
     */
    fun markRetry(eventId: String, error: String?) = synchronized(lock) {
        val now = System.currentTimeMillis()
        val next = readRaw().map {
            if (it.eventId != eventId) return@map it
            val attempts = it.attemptCount + 1
            it.copy(
                attemptCount = attempts,
                lastAttemptAt = now,
                lastError = error?.take(180),
                nextAttemptAt = now + retryDelayMs(attempts),
            )
        }.toMutableList()
        trim(next)
        writeRaw(next)
    }

    /**
     * Newest first because enqueue inserts at index 0. The clamp's upper bound equals MAX_EVENTS.
     */
    fun recent(limit: Int = 50): List<Event> = synchronized(lock) {
        readRaw().take(limit.coerceIn(1, 250))
    }

    /**
     * Both counts parse the full stored array on each call.
     */
    fun pendingCount(): Int = synchronized(lock) { readRaw().count { !it.isDelivered } }
    fun deliveredCount(): Int = synchronized(lock) { readRaw().count { it.isDelivered } }

    private fun retryDelayMs(attempt: Int): Long {
        // For example, attempt 1 gives index 0 (10 s), attempt 3 gives 60 s, and attempt 9 is
        // clamped to index 6 (one hour).
        val index = (attempt - 1).coerceIn(0, RETRY_DELAYS_MS.lastIndex)
        return RETRY_DELAYS_MS[index]
    }

    // Drops old delivered events, then caps the queue, evicting the oldest delivered entries first.
    private fun trim(events: MutableList<Event>) {
        // Only delivered events expire by age. Pending events are never dropped here unless the
        // cap forces it.
        val cutoff = System.currentTimeMillis() - DELIVERED_RETENTION_MS
        events.removeAll { it.deliveredAt != null && it.deliveredAt < cutoff }
        while (events.size > MAX_EVENTS) {
            // Since the list is newest-first, the last delivered index is the oldest delivered
            // event. With none delivered, the oldest pending event is removed instead.
            val deliveredIndex = events.indexOfLast { it.isDelivered }
            if (deliveredIndex >= 0) events.removeAt(deliveredIndex) else events.removeAt(events.lastIndex)
        }
    }

    private fun readRaw(): List<Event> {
        // A missing key means an empty queue.
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (i in 0 until array.length()) {
                    val o = array.optJSONObject(i) ?: continue
                    val eventId = o.optString("event_id")
                    val provider = o.optString("provider")
                    val fingerprint = o.optString("fingerprint")
                    // Entries lacking an id, provider or fingerprint are skipped, so the next
                    // writeRaw leaves them out of storage.
                    if (eventId.isBlank() || provider.isBlank() || fingerprint.isBlank()) continue
                    add(Event(
                        eventId = eventId,
                        provider = provider,
                        providerName = o.optString("provider_name", provider),
                        amount = o.optLong("amount", 0L),
                        sourcePackage = o.optString("source_package", ""),
                        occurredAt = o.optLong("occurred_at", 0L),
                        fingerprint = fingerprint,
                        confidence = o.optInt("confidence", 0),
                        referenceHint = o.optString("reference_hint", "").ifBlank { null },
                        createdAt = o.optLong("created_at", 0L),
                        attemptCount = o.optInt("attempt_count", 0),
                        nextAttemptAt = o.optLong("next_attempt_at", 0L),
                        lastAttemptAt = o.optLong("last_attempt_at", 0L).takeIf { it > 0L },
                        lastError = o.optString("last_error", "").ifBlank { null },
                        deliveredAt = o.optLong("delivered_at", 0L).takeIf { it > 0L },
                        serverEventId = o.optString("server_event_id", "").ifBlank { null },
                        matchStatus = o.optString("match_status", "").ifBlank { null },
                        matchedPaymentId = o.optString("matched_payment_id", "").ifBlank { null },
                    ))
                }
            }
        } catch (_: Exception) {
            // Any parse failure yields an empty list; the next write then stores only what the
            // caller adds.
            emptyList()
        }
    }

    private fun writeRaw(events: List<Event>) {
        val array = JSONArray()
        events.forEach { e ->
            array.put(JSONObject().apply {
                put("event_id", e.eventId)
                put("provider", e.provider)
                put("provider_name", e.providerName)
                put("amount", e.amount)
                put("source_package", e.sourcePackage)
                put("occurred_at", e.occurredAt)
                put("fingerprint", e.fingerprint)
                put("confidence", e.confidence)
                // Null optional fields are left out of the JSON rather than written as null.
                e.referenceHint?.let { put("reference_hint", it) }
                put("created_at", e.createdAt)
                put("attempt_count", e.attemptCount)
                put("next_attempt_at", e.nextAttemptAt)
                e.lastAttemptAt?.let { put("last_attempt_at", it) }
                e.lastError?.let { put("last_error", it) }
                e.deliveredAt?.let { put("delivered_at", it) }
                e.serverEventId?.let { put("server_event_id", it) }
                e.matchStatus?.let { put("match_status", it) }
                e.matchedPaymentId?.let { put("matched_payment_id", it) }
            })
        }
        // apply commits to disk in the background, but SharedPreferences updates its in-memory
        // copy at once, so the next readRaw sees this write.
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    companion object {
        /**
         * The lock lives in the companion, so all instances in the process share it, and it guards
         * the same preferences key.
         */
        private val lock = Any()
        private const val KEY = "payment_event_queue_v3"
        private const val DEDUPE_WINDOW_MS = 10_000L
        private const val MAX_EVENTS = 250
        /**
         * Seven days in milliseconds, 604,800,000.
         */
        private const val DELIVERED_RETENTION_MS = 7L * 24 * 60 * 60 * 1000
        /**
         * Seven steps from 10 s up to one hour. Attempts beyond the seventh keep the last delay.
         */
        private val RETRY_DELAYS_MS = longArrayOf(10_000, 30_000, 60_000, 5 * 60_000L, 15 * 60_000L, 30 * 60_000L, 60 * 60_000L)
    }
}
