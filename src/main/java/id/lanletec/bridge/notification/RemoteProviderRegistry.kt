/*
 * Keeps the provider list from a server response as one JSON string in private shared preferences,
 * together with the time it was written, and rebuilds typed entries from that string on each read.
 * update replaces the whole cache at once, while all parses it again on every call. The package
 * and code lookups scan that parsed list and take the first match. shouldSync compares the stored
 * write time with an interval so a caller can decide when to fetch again.
 */
package id.lanletec.bridge.notification

import android.content.Context
import org.json.JSONObject

/** Cache of the remote provider registry, kept in shared preferences. */
object RemoteProviderRegistry {
    private const val KEY_REGISTRY = "remote_provider_registry_v1"
    private const val KEY_SYNC_AT = "remote_provider_registry_sync_at_v1"

    data class RuleSet(
        val incomingSignals: List<String>,
        val outgoingSignals: List<String>,
        val amountPatterns: List<String>,
        val version: Int,
    )

    data class Entry(
        val code: String,
        val displayName: String,
        val globalStatus: String,
        val effectiveStatus: String,
        val merchantVerified: Boolean,
        val packages: Set<String>,
        val rules: RuleSet,
    )

    /**
     * Returns false and leaves the old cache and sync time untouched when providers is missing or
     * empty or registry_version is blank. Otherwise both keys are written in one edit.
     */
    fun update(context: Context, response: JSONObject): Boolean {
        val providers = response.optJSONArray("providers") ?: return false
        if (providers.length() == 0) return false
        val version = response.optString("registry_version").takeIf { it.isNotBlank() } ?: return false
        prefs(context).edit()
            .putString(KEY_REGISTRY, JSONObject().apply {
                put("registry_version", version)
                put("providers", providers)
            }.toString())
            .putLong(KEY_SYNC_AT, System.currentTimeMillis())
            .apply()
        return true
    }

    /** True once at least [intervalMs] has passed since the last stored sync. */
    fun shouldSync(context: Context, intervalMs: Long = 5 * 60_000L): Boolean {
        val lastSyncAt = prefs(context).getLong(KEY_SYNC_AT, 0L)
        // With no stored sync the default of 0 makes the gap as large as the current time, so the
        // first call returns true.
        return System.currentTimeMillis() - lastSyncAt >= intervalMs
    }

    fun lastSyncAt(context: Context): Long = prefs(context).getLong(KEY_SYNC_AT, 0L)

    fun registryVersion(context: Context): String = root(context)?.optString("registry_version").orEmpty()

    fun fromPackage(context: Context, packageName: String): Entry? {
        // all stores packages lowercased and the comparison also ignores case. A blank name
        // returns null instead of scanning.
        val needle = packageName.trim().lowercase()
        if (needle.isBlank()) return null
        return all(context).firstOrNull { entry ->
            entry.packages.any { it.equals(needle, ignoreCase = true) }
        }
    }

    /**
     * Codes are stored uppercased, so a lookup for " abc " finds an entry stored as ABC.
     */
    fun byCode(context: Context, code: String): Entry? =
        all(context).firstOrNull { it.code.equals(code.trim(), ignoreCase = true) }

    fun effectiveStatus(context: Context, code: String): String? = byCode(context, code)?.effectiveStatus

    fun all(context: Context): List<Entry> {
        val json = root(context)?.optJSONArray("providers") ?: return emptyList()
        return buildList {
            for (i in 0 until json.length()) {
                val obj = json.optJSONObject(i) ?: continue
                // Entries without a usable code are skipped entirely. Missing packages or rules
                // still give an entry with an empty set or empty lists.
                val code = obj.optString("code").trim().uppercase()
                if (code.isBlank()) continue
                val pkgArray = obj.optJSONArray("packages") ?: org.json.JSONArray()
                val packages = buildSet {
                    for (j in 0 until pkgArray.length()) {
                        val pkg = pkgArray.optString(j).trim().lowercase()
                        if (pkg.isNotBlank()) add(pkg)
                    }
                }
                val rules = obj.optJSONObject("rules")
                add(
                    Entry(
                        code = code,
                        displayName = obj.optString("display_name", code),
                        globalStatus = obj.optString("global_status", "DISCOVERY").uppercase(),
                        effectiveStatus = obj.optString("effective_status", obj.optString("global_status", "DISCOVERY")).uppercase(),
                        merchantVerified = obj.optBoolean("merchant_verified", false),
                        packages = packages,
                        rules = RuleSet(
                            incomingSignals = jsonStrings(rules?.optJSONArray("incoming_signals")),
                            outgoingSignals = jsonStrings(rules?.optJSONArray("outgoing_signals")),
                            amountPatterns = jsonStrings(rules?.optJSONArray("amount_patterns")),
                            version = rules?.optInt("version", 1) ?: 1,
                        ),
                    ),
                )
            }
        }
    }

    private fun root(context: Context): JSONObject? =
        prefs(context).getString(KEY_REGISTRY, null)?.let {
            // Stored text that fails to parse counts as no registry, so all returns an empty list
            // and registryVersion an empty result.
            try {
                JSONObject(it)
            } catch (e: Exception) {
                null
            }
        }

    private fun jsonStrings(array: org.json.JSONArray?): List<String> = buildList {
        if (array == null) return@buildList
        for (i in 0 until array.length()) {
            // Items are trimmed, blank ones are dropped and the rest keep their order.
            array.optString(i).trim().takeIf { it.isNotBlank() }?.let(::add)
        }
    }

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("lanletec_bridge", Context.MODE_PRIVATE)
}
