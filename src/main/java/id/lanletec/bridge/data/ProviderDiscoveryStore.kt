/*
 * Keeps a JSON list in shared preferences of package names that have been seen, each with its
 * first-seen time, last-seen time and count. The list is kept newest first and capped at 80
 * entries. record merges one name into the list under a lock. recent returns a prefix of that
 * list, and clear removes the stored key. read and write convert between the stored JSON string
 * and DiscoveredPackage objects. The lock sits in the companion object, so every instance in the
 * process shares it.
 */
package id.lanletec.bridge.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Menyimpan ringkasan package provider yang tercatat: waktu pertama dan terakhir terlihat serta jumlahnya.
 */
class ProviderDiscoveryStore(context: Context) {
    data class DiscoveredPackage(
        val packageName: String,
        val firstSeenAt: Long,
        val lastSeenAt: Long,
        val count: Long
    )

    private val prefs = context.getSharedPreferences("lanletec_bridge", Context.MODE_PRIVATE)

    fun record(packageName: String) {
        /**
         * Trimming before matching means " a.b " and "a.b" count as one package, and names longer
         * than 220 characters are compared by their first 220 only.
         */
        val clean = packageName.trim().take(220)
        if (clean.isBlank()) return
        val now = System.currentTimeMillis()

        /**
         * The whole read-modify-write runs under the lock, so two concurrent records cannot both
         * read the same list and lose one increment.
         */
        synchronized(lock) {
            val current = read().toMutableList()
            val index = current.indexOfFirst { it.packageName == clean }
            if (index >= 0) {
                val old = current[index]
                current[index] = old.copy(lastSeenAt = now, count = old.count + 1)
            } else {
                current.add(0, DiscoveredPackage(clean, now, now, 1))
            }
            // Sorting by lastSeenAt puts the least recently seen entry last, so with 81 entries
            // the trim below drops exactly that one.
            current.sortByDescending { it.lastSeenAt }
            while (current.size > MAX_PACKAGES) {
                current.removeAt(current.lastIndex)
            }

            write(current)
        }
    }

    fun recent(limit: Int = 50): List<DiscoveredPackage> {
        return synchronized(lock) {
            // The limit is clamped, so 0 or a negative value returns one entry and 500 returns at
            // most 80.
            read().take(limit.coerceIn(1, MAX_PACKAGES))
        }
    }

    /**
     * The clear takes the same lock, so a concurrent record() cannot write the old list back.
     */
    fun clear() {
        synchronized(lock) { prefs.edit().remove(KEY).apply() }
    }

    private fun read(): List<DiscoveredPackage> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        return try {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    // Elements that are not objects, and entries with a blank package, are
                    // skipped; missing timestamps or counts read as 0.
                    val item = array.optJSONObject(index) ?: continue
                    val packageName = item.optString("package")
                    if (packageName.isBlank()) continue
                    add(
                        DiscoveredPackage(
                            packageName = packageName,
                            firstSeenAt = item.optLong("first_seen_at", 0L),
                            lastSeenAt = item.optLong("last_seen_at", 0L),
                            count = item.optLong("count", 0L)
                        )
                    )
                }
            }
        } catch (_: Exception) {
            // Malformed JSON yields an empty list, so the next record replaces the stored data
            // with only its new entry.
            emptyList()
        }
    }

    private fun write(items: List<DiscoveredPackage>) {
        val array = JSONArray()
        items.forEach { item ->
            val json = JSONObject()
            json.put("package", item.packageName)
            json.put("first_seen_at", item.firstSeenAt)
            json.put("last_seen_at", item.lastSeenAt)
            json.put("count", item.count)
            array.put(json)
        }
        prefs.edit().putString(KEY, array.toString()).apply()
    }

    companion object {
        private const val KEY = "provider_discovery_v1"
        private const val MAX_PACKAGES = 80
        private val lock = Any()
    }
}
