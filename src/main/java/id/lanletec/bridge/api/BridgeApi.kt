/*
 * Talks to the bridge server over HTTP on behalf of this device. It handles pairing, heartbeats,
 * payment events, provider discoveries and provider-registry sync. Each public call builds a JSON
 * body and passes it to `signedRequest`, except `pair`, which sends unsigned. `signedRequest`
 * reads the server URL, device id and secret from `SecureStore`, signs the call with
 * `DeviceSigner`, and tries each URL from `buildServerCandidates` through `request`. `pair` must
 * succeed before any signed call, because it is what stores those three values; without them
 * signed calls return `NOT_PAIRED` or `DEVICE_SECRET_UNAVAILABLE` and send nothing.
 */
package id.lanletec.bridge.api

import android.content.Context
import id.lanletec.bridge.BuildConfig
import id.lanletec.bridge.data.PaymentEventStore
import id.lanletec.bridge.data.ProviderDiscoveryEventStore
import id.lanletec.bridge.data.RecoveryStateStore
import id.lanletec.bridge.data.SecureStore
import id.lanletec.bridge.notification.ProviderVerificationRegistry
import id.lanletec.bridge.notification.RemoteProviderRegistry
import id.lanletec.bridge.util.AppIdentity
import id.lanletec.bridge.util.DeviceInfo
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object BridgeApi {
    private const val TAG = "LanletecPayRecovery"

    /**
     * Outcome of one call. `code` 0 means no HTTP response was received: either input was rejected
     * locally or an exception occurred. `error` holds a local code, the server's `error` field or
     * the raw response body.
     */
    data class Result(
        val ok: Boolean,
        val code: Int,
        val json: JSONObject?,
        val error: String?
    )

    fun normalizeServer(raw: String): String? {
        return try {
            val uri = URI(raw.trim())
            val scheme = uri.scheme?.lowercase() ?: return null
            val host = uri.host?.lowercase() ?: return null
            if (scheme != "http" && scheme != "https") return null
            if (scheme == "http" && !isPrivateHost(host)) return null
            // `URI.port` is -1 when no port is given, so the default port is left out.
            val port = if (uri.port > 0) ":${uri.port}" else ""
            "$scheme://$host$port"
        } catch (e: Exception) {
            null
        }
    }

    private fun isPrivateHost(host: String): Boolean {
        if (isLoopbackHost(host) || host == "10.0.2.2") return true
        if (!host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) return false
        if (host.startsWith("10.") || host.startsWith("192.168.")) return true
        if (host.startsWith("172.")) {
            val second = host.split('.').getOrNull(1)?.toIntOrNull() ?: return false
            return second in 16..31
        }
        return false
    }

    private fun isLoopbackHost(host: String): Boolean = host == "localhost" || host == "127.0.0.1" || host == "::1"

    /**
     * Expects an already normalized server string. A parse failure counts as not loopback.
     */
    private fun isLoopbackServer(server: String): Boolean {
        return try {
            val host = URI(server).host?.lowercase() ?: return false
            isLoopbackHost(host)
        } catch (e: Exception) {
            false
        }
    }

    private fun devLanFallback(): String? {
        // While DEV_LAN_URL is empty this returns null, so buildServerCandidates yields just the
        // primary.
        val fallback = BridgeRuntimeConfig.DEV_LAN_URL.trim()
        if (fallback.isBlank()) return null
        // A non-empty fallback that fails `normalizeServer` also yields null.
        return normalizeServer(fallback)
    }

    /**
     * Returns the primary first. If it cannot be normalized, the raw string is kept. The LAN
     * fallback is appended only when the primary points at loopback, so at most two candidates
     * exist and the list is never empty.
     */
    private fun buildServerCandidates(primaryServer: String): List<String> {
        val primary = normalizeServer(primaryServer) ?: primaryServer
        val candidates = mutableListOf(primary)
        if (isLoopbackServer(primary)) {
            devLanFallback()?.takeIf { it != primary }?.let { candidates.add(it) }
        }
        return candidates.distinct()
    }

    /**
     * Registers this device with the server using a one-time credential. On a 2xx response
     * carrying both `device_id` and `device_secret`, it saves the secret and the candidate that
     * actually answered as the connection. It also clears any revoked state and forces a registry
     * sync.
     */
    fun pair(context: Context, serverRaw: String, credential: String): Result {
        val server = normalizeServer(serverRaw)
            ?: return Result(false, 0, null, "SERVER_URL_INVALID_OR_HTTP_NOT_PRIVATE")
        val clean = credential.trim()
        if (clean.isBlank()) return Result(false, 0, null, "PAIRING_CREDENTIAL_REQUIRED")
        val store = SecureStore(context)
        val body = JSONObject().apply {
            // A credential with the pair_lanletec_ prefix is sent verbatim as a token. Anything else
            // is treated as a typed code, with dashes removed and uppercased, so "ab-12-cd"
            // becomes "AB12CD".
            if (clean.startsWith("pair_lanletec_")) {
                put("pairing_token", clean)
            } else {
                put("pairing_code", clean.replace("-", "").uppercase())
            }
            put("device_name", DeviceInfo.displayName())
            put("installation_id", store.installationId())
            put("manufacturer", DeviceInfo.manufacturer())
            put("model", DeviceInfo.model())
            put("os_version", DeviceInfo.osVersion())
            put("app_version", DeviceInfo.appVersion())
            put("notification_access", DeviceInfo.notificationAccess(context))
            put("battery_optimization_ignored", DeviceInfo.batteryOptimizationIgnored(context))
            put("providers", JSONArray(store.providerNames()))
        }.toString()

        // Always overwritten, because the candidate list holds at least the primary.
        var last = Result(false, 0, null, "NO_SERVER_CANDIDATE")
        for (candidate in buildServerCandidates(server)) {
            val r = request("POST", "$candidate/bridge/v1/pair", body, emptyMap())
            last = r
            // A 2xx response missing `device_id` or `device_secret` is still returned as ok, but
            // nothing is stored, so later signed calls stay `NOT_PAIRED`.
            if (r.ok) {
                val deviceId = r.json?.optString("device_id").orEmpty()
                val secret = r.json?.optString("device_secret").orEmpty()
                val merchantName = r.json?.optJSONObject("merchant")?.optString("name").orEmpty()
                if (deviceId.isNotBlank() && secret.isNotBlank()) {
                    store.putSecret(secret)
                    store.setConnection(candidate, deviceId, merchantName)
                    RecoveryStateStore(context).clearRevoked()
                    // A registry sync failure is swallowed, so it cannot turn a successful pairing
                    // into a failure.
                    try {
                        syncProviderRegistry(context, force = true)
                    } catch (e: Exception) {
                    }
                }
                return r
            }
            // Fallback to next candidate only for network/not-reachable failures.
            if (r.code != 0) return r
        }
        return last
    }

    /**
     * Reports device state and counts of queued payment and discovery events. On success it
     * records the sync time, updates the provider verification context and runs a non-forced
     * registry sync.
     */
    fun heartbeat(context: Context): Result {
        val store = SecureStore(context)
        if (store.serverUrl() == null) return Result(false, 0, null, "NOT_PAIRED")
        val body = JSONObject().apply {
            put("app_version", DeviceInfo.appVersion())
            put("os_version", DeviceInfo.osVersion())
            put("model", DeviceInfo.model())
            put("manufacturer", DeviceInfo.manufacturer())
            put("notification_access", DeviceInfo.notificationAccess(context))
            put("battery_optimization_ignored", DeviceInfo.batteryOptimizationIgnored(context))
            put("providers", JSONArray(store.providerNames()))
            put("pending_events", PaymentEventStore(context).pendingCount())
            put("pending_discoveries", ProviderDiscoveryEventStore(context).pendingCount())
            put("provider_registry_version", RemoteProviderRegistry.registryVersion(context))
        }.toString()
        val r = signedRequest(context, "POST", "/bridge/v1/heartbeat", body)
        if (r.ok) {
            store.putLastSync(System.currentTimeMillis())
            val verification = r.json?.optJSONObject("provider_verification")
            if (verification != null) {
                // `challenge_amount` may arrive as a string or a number. A numeric string such as
                // "1250" parses to 1250; otherwise `optLong` reads it, and a missing or
                // non-numeric value gives 0.
                store.setProviderVerificationContext(
                    sessionId = verification.optString("session_id").trim(),
                    providerCode = verification.optString("provider_code").trim(),
                    challengeAmount = verification.optString("challenge_amount").toLongOrNull()
                        ?: verification.optLong("challenge_amount", 0),
                    expiresAtMs = verification.optLong("expires_at_ms", 0),
                )
            } else {
                // When the response has no `provider_verification` object, any previously stored
                // context is dropped.
                store.clearProviderVerificationContext()
            }
            try {
                syncProviderRegistry(context)
            } catch (e: Exception) {
            }
        }
        return r
    }

    /**
     * The empty string is the body that gets signed and is never written, because `request` sends
     * no body for GET.
     */
    fun me(context: Context): Result = signedRequest(context, "GET", "/bridge/v1/me", "")

    fun sendPaymentEvent(context: Context, event: PaymentEventStore.Event): Result {
        val remote = RemoteProviderRegistry.effectiveStatus(context, event.provider)
        // A remote status of VERIFIED, BETA or DISCOVERY takes precedence. Any other remote value,
        // including null, falls back to the local registry's enum name.
        val verificationStatus = when {
            remote == "VERIFIED" || remote == "BETA" || remote == "DISCOVERY" -> remote
            else -> ProviderVerificationRegistry.status(event.provider).name
        }
        val identity = AppIdentity.read(context, event.sourcePackage)
        val body = JSONObject().apply {
            put("version", 2)
            put("event_id", event.eventId)
            put("provider", event.provider)
            put("amount", event.amount)
            put("occurred_at_ms", event.occurredAt)
            put("source_package", event.sourcePackage)
            // Identity fields that are null are omitted from the JSON rather than sent as JSON
            // null.
            identity.certificateSha256?.let { put("source_certificate_sha256", it) }
            identity.appVersion?.let { put("source_app_version", it) }
            identity.versionCode?.let { put("source_version_code", it) }
            put("fingerprint", event.fingerprint)
            put("confidence", event.confidence)
            put("verification_status", verificationStatus)
            // A null or blank reference hint is left out.
            event.referenceHint?.takeIf { it.isNotBlank() }?.let { put("reference_hint", it) }
        }.toString()
        return signedRequest(context, "POST", "/bridge/v1/payment-events", body)
    }

    /**
     * A non-forced call that `shouldSync` rejects returns a synthetic ok 200 with null JSON and
     * makes no request. Callers therefore cannot tell a skipped sync from a real one.
     */
    fun syncProviderRegistry(context: Context, force: Boolean = false): Result {
        if (!force && !RemoteProviderRegistry.shouldSync(context)) return Result(true, 200, null, null)
        val r = signedRequest(context, "GET", "/bridge/v1/provider-registry", "")
        // The registry is replaced only with a successful, parseable body; an empty or non-JSON
        // 2xx leaves it as is.
        if (r.ok && r.json != null) RemoteProviderRegistry.update(context, r.json)
        return r
    }

    fun sendProviderDiscovery(context: Context, event: ProviderDiscoveryEventStore.Event): Result {
        val body = JSONObject().apply {
            put("version", 1)
            put("discovery_id", event.discoveryId)
            put("package_name", event.packageName)
            event.certificateSha256?.let { put("certificate_sha256", it) }
            event.appVersion?.let { put("app_version", it) }
            event.versionCode?.let { put("version_code", it) }
            event.amount?.let { put("amount", it) }
            put("occurred_at_ms", event.occurredAt)
            put("fingerprint", event.fingerprint)
            put("confidence", event.confidence)
        }.toString()
        return signedRequest(context, "POST", "/bridge/v1/provider-discoveries", body)
    }

    /**
     * The signature covers the path without the host, so the same headers stay valid for every
     * candidate server.
     */
    private fun signedRequest(context: Context, method: String, path: String, body: String): Result {
        val store = SecureStore(context)
        val primaryServer = store.serverUrl() ?: return Result(false, 0, null, "NOT_PAIRED")
        val deviceId = store.deviceId() ?: return Result(false, 0, null, "NOT_PAIRED")
        val secret = store.getSecret() ?: return Result(false, 0, null, "DEVICE_SECRET_UNAVAILABLE")
        // Timestamp is in whole seconds, not milliseconds.
        val timestamp = (System.currentTimeMillis() / 1000L).toString()
        val nonce = DeviceSigner.nonce()
        val signature = DeviceSigner.signature(secret, timestamp, nonce, method, path, body)
        val headers = mapOf(
            "X-Lanletec-Device-Id" to deviceId,
            "X-Lanletec-Timestamp" to timestamp,
            "X-Lanletec-Nonce" to nonce,
            "X-Lanletec-Signature" to signature
        )
        var last = Result(false, 0, null, "NO_SERVER_CANDIDATE")
        for (candidate in buildServerCandidates(primaryServer)) {
            val r = request(method, "$candidate$path", body, headers)
            last = r
            if (r.ok) {
                // If the fallback server answered, it becomes the stored server and the existing
                // merchant name is kept. Later calls then start from it.
                if (candidate != primaryServer) {
                    val merchantName = store.merchantName().orEmpty()
                    store.setConnection(candidate, deviceId, merchantName)
                }
                return r
            }
            // Any real HTTP status, even an error, stops the loop; only code 0 (no response) moves
            // on to the next candidate.
            if (r.code != 0) break
        }
        return last
    }

    /**
     * Performs one blocking HTTP exchange and never throws. Any exception becomes a `Result` with
     * code 0.
     */
    private fun request(method: String, urlString: String, body: String, headers: Map<String, String>): Result {
        var connection: HttpURLConnection? = null
        return try {
            val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                // Timeouts are in milliseconds: 5 s to connect and 10 s per read.
                connectTimeout = 5000
                readTimeout = 10000
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("User-Agent", "LanletecPay-Bridge/${BuildConfig.VERSION_NAME}")
                // Caller headers are applied after the defaults, so a caller header with the same
                // name replaces the default.
                headers.forEach { (k, v) -> setRequestProperty(k, v) }
            }
            connection = conn
            // A body is written only for methods other than GET and HEAD.
            if (method != "GET" && method != "HEAD") {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = conn.responseCode
            // `errorStream` may be null, in which case the text stays empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A body that is not a JSON object yields null JSON rather than failing the call.
            val json = if (text.isNotBlank()) {
                try {
                    JSONObject(text)
                } catch (e: Exception) {
                    null
                }
            } else {
                null
            }
            // For a non-2xx response, a non-blank `error` field wins. Otherwise the raw text is
            // used, so a 502 with an HTML page carries that HTML as the error.
            Result(
                ok = code in 200..299,
                code = code,
                json = json,
                error = if (code in 200..299) null else (json?.optString("error")?.ifBlank { null } ?: text)
            )
        } catch (e: Exception) {
            // Covers malformed URLs, refused connections and timeouts. Code 0 here is what makes
            // the candidate loops in `pair` and `signedRequest` try the next server.
            Result(false, 0, null, "${e.javaClass.simpleName}: ${e.message ?: "network error"}")
        } finally {
            // Runs on success and on failure, releasing the connection whenever `openConnection`
            // succeeded.
            connection?.disconnect()
        }
    }
}
