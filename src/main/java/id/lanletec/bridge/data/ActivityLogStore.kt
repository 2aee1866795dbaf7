/*
 * Keeps a capped activity log as one JSON array string in private SharedPreferences. Each write
 * reads the whole array, changes it and writes it back. A lock held in the companion object is
 * shared by every instance, so appends from different instances cannot overwrite each other.
 * Entries are stored newest first, and the oldest are dropped past 100.
 */
package id.lanletec.bridge.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

class ActivityLogStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lanletec_bridge", Context.MODE_PRIVATE)

    data class Entry(
        val timestamp: Long,
        val type: String,
        val title: String,
        val detail: String,
    )

    fun append(type: String, title: String, detail: String = "") {
        synchronized(lock) {
            // Inserting at index 0 keeps the newest entry first, so the trim below removes the
            // oldest ones.
            val next = readRaw().toMutableList()
            // Fields are truncated to 32, 120 and 320 characters to keep the stored JSON bounded.
            next.add(0, Entry(System.currentTimeMillis(), type.take(32), title.take(120), detail.take(320)))
            while (next.size > MAX_ENTRIES) next.removeAt(next.lastIndex)
            writeRaw(next)
        }
    }

    /**
     * The limit is clamped to 1..100, so a limit of 0 or less still returns one entry.
     */
    fun entries(limit: Int = MAX_ENTRIES): List<Entry> = synchronized(lock) { readRaw().take(limit.coerceIn(1, MAX_ENTRIES)) }

    fun entriesByType(type: String, limit: Int = MAX_ENTRIES): List<Entry> = synchronized(lock) {
        readRaw().filter { it.type == type }.take(limit.coerceIn(1, MAX_ENTRIES))
    }

    fun clear() = synchronized(lock) { prefs.edit { remove(KEY) } }

    private fun readRaw(): List<Entry> {
        val raw = prefs.getString(KEY, null) ?: return emptyList()
        // If the stored JSON is unreadable, the log reads as empty, and the next append replaces
        // it.
        return try {
            val arr = JSONArray(raw)
            buildList {
                for (i in 0 until arr.length()) {
                    // Array items that are not objects are skipped. Missing fields fall back to
                    // defaults, with ts 0.
                    val obj = arr.optJSONObject(i) ?: continue
                    add(Entry(obj.optLong("ts", 0), obj.optString("type", "info"), obj.optString("title", "Aktivitas"), obj.optString("detail", "")))
                }
            }
        } catch (_: Exception) { emptyList() }
    }

    private fun writeRaw(entries: List<Entry>) {
        val arr = JSONArray()
        entries.forEach { entry -> arr.put(JSONObject().apply { put("ts", entry.timestamp); put("type", entry.type); put("title", entry.title); put("detail", entry.detail) }) }
        prefs.edit { putString(KEY, arr.toString()) }
    }

    companion object {
        private const val KEY = "activity_log_v1"
        private const val MAX_ENTRIES = 100
        private val lock = Any()
    }
}
