/*
 * A persistent retry queue of discovery events, kept as one JSON array string in
 * SharedPreferences. enqueue adds an event unless its fingerprint is already queued, ready hands
 * back due events oldest first, and the caller reports each outcome through markDelivered, which
 * removes the event, or markRetry, which pushes its next attempt later. Every public method reads
 * the whole list, changes it and writes it back while holding a lock shared by all instances.
 */
package id.lanletec.bridge.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class ProviderDiscoveryEventStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences("lanletec_bridge", Context.MODE_PRIVATE)

    data class Event(
        val discoveryId: String,
        val packageName: String,
        val certificateSha256: String?,
        val appVersion: String?,
        val versionCode: String?,
        val amount: Long?,
        val occurredAt: Long,
        val fingerprint: String,
        val confidence: Int,
        val attemptCount: Int,
        val nextAttemptAt: Long,
        val createdAt: Long,
    )

    /**
     * Returns false and writes nothing for a duplicate fingerprint, true once stored; strings are
     * cut to fixed lengths and confidence is clamped, so 130 is stored as 100.
     */
    fun enqueue(packageName: String, certificateSha256: String?, appVersion: String?, versionCode: String?, amount: Long?, occurredAt: Long, fingerprint: String, confidence: Int): Boolean {
        synchronized(lock) {
            val items = read().toMutableList()
            // Skip events whose fingerprint is already queued
            if (items.any { it.fingerprint == fingerprint }) return false

            val now = System.currentTimeMillis()
            // New events are appended at the end and are due at once, since nextAttemptAt equals
            // the creation time.
            items += Event(
                discoveryId = UUID.randomUUID().toString(),
                packageName = packageName.take(180),
                certificateSha256 = certificateSha256?.take(64),
                appVersion = appVersion?.take(80),
                versionCode = versionCode?.take(40),
                amount = amount,
                occurredAt = occurredAt,
                fingerprint = fingerprint.take(64),
                confidence = confidence.coerceIn(0, 100),
                attemptCount = 0,
                nextAttemptAt = now,
                createdAt = now,
            )

            // Drop the oldest events once the queue is over capacity
            while (items.size > MAX_EVENTS) items.removeAt(0)
            // Because appends go to the end, index 0 is the oldest; at 151 items exactly one is
            // removed.
            write(items)
            return true
        }
    }

    /**
     * Only selects events and never removes them, so an event is returned again on later calls
     * until it is marked delivered or retried. The limit is clamped to 1..20, so ready(0) yields
     * at most one event and ready(50) at most twenty.
     */
    fun ready(limit: Int = 10): List<Event> {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            return read()
                .filter { it.nextAttemptAt <= now }
                .sortedBy { it.createdAt }
                .take(limit.coerceIn(1, 20))
        }
    }

    fun markDelivered(discoveryId: String) {
        synchronized(lock) {
            // An unknown id leaves the list unchanged, though it is still written back.
            write(read().filterNot { it.discoveryId == discoveryId })
        }
    }

    fun markRetry(discoveryId: String) {
        synchronized(lock) {
            val now = System.currentTimeMillis()
            val updated = read().map { event ->
                if (event.discoveryId != discoveryId) {
                    event
                } else {
                    val attempts = event.attemptCount + 1
                    // The first retry moves attemptCount from 0 to 1 and schedules now plus 10 s;
                    // the third waits 60 s.
                    event.copy(attemptCount = attempts, nextAttemptAt = now + retryDelay(attempts))
                }
            }
            write(updated)
        }
    }

    fun pendingCount(): Int {
        synchronized(lock) {
            return read().size
        }
    }

    /**
     * Any parse error yields an empty list, and the next write then replaces the stored string.
     * Entries lacking an id, package name or fingerprint are skipped.
     */
    private fun read(): List<Event> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val discoveryId = item.optString("discovery_id")
                    val packageName = item.optString("package_name")
                    val fingerprint = item.optString("fingerprint")
                    if (discoveryId.isBlank() || packageName.isBlank() || fingerprint.isBlank()) continue
                    add(Event(
                        discoveryId = discoveryId,
                        packageName = packageName,
                        certificateSha256 = item.optString("certificate_sha256").takeIf { it.isNotBlank() },
                        appVersion = item.optString("app_version").takeIf { it.isNotBlank() },
                        versionCode = item.optString("version_code").takeIf { it.isNotBlank() },
                        amount = if (item.has("amount") && !item.isNull("amount")) item.optLong("amount") else null,
                        occurredAt = item.optLong("occurred_at"),
                        fingerprint = fingerprint,
                        confidence = item.optInt("confidence"),
                        attemptCount = item.optInt("attempt_count"),
                        nextAttemptAt = item.optLong("next_attempt_at"),
                        createdAt = item.optLong("created_at"),
                    ))
                }
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun write(events: List<Event>) {
        val array = JSONArray()
        events.forEach { event ->
            array.put(JSONObject().apply {
                put("discovery_id", event.discoveryId)
                put("package_name", event.packageName)
                // Null optional fields are left out, and read maps missing or blank strings back
                // to null.
                event.certificateSha256?.let { put("certificate_sha256", it) }
                event.appVersion?.let { put("app_version", it) }
                event.versionCode?.let { put("version_code", it) }
                event.amount?.let { put("amount", it) }
                put("occurred_at", event.occurredAt)
                put("fingerprint", event.fingerprint)
                put("confidence", event.confidence)
                put("attempt_count", event.attemptCount)
                put("next_attempt_at", event.nextAttemptAt)
                put("created_at", event.createdAt)
            })
        }
        // apply updates the in-memory preferences at once and saves to disk in the background, so
        // the next read sees this list.
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    // Backoff grows with each attempt and caps at 15 minutes
    private fun retryDelay(attempt: Int): Long = when {
        // An attempt count of 0 or below also gets the 10 s delay.
        attempt <= 1 -> 10_000L
        attempt == 2 -> 30_000L
        attempt == 3 -> 60_000L
        attempt == 4 -> 300_000L
        else -> 900_000L
    }

    companion object {
        private const val KEY = "provider_discovery_queue_v1"
        private const val MAX_EVENTS = 150
        /**
         * Held in the companion, so every instance in the process shares it and updates to the
         * same preferences key cannot interleave.
         */
        private val lock = Any()
    }
}
