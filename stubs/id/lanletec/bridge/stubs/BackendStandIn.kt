// Stand-in for the merchant's backend, a server that can't be had here: an HTTP server on
// 127.0.0.1 serving the paths BridgeApi calls, its state in memory. It checks each signed request
// as DeviceSigner makes it and prints every request it handles with its verdict.
package id.lanletec.bridge.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class BackendStandIn(
    private val merchantName: String = "Toko Contoh",
    pairingCodes: Collection<String> = emptyList(),
    expectedAmounts: Collection<Long> = emptyList(),
    registryFile: File = File("stubs/provider-registry.json"),
    port: Int = 0,
) {
    private class Device(val id: String, val secret: String, var revoked: Boolean = false, var lastHeartbeat: JSONObject? = null)
    private class Expected(val paymentId: String, val amount: Long, var paid: Boolean = false)
    private class Verdict(val code: Int, val body: JSONObject, val outcome: String)

    private val random = SecureRandom()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val credentials = pairingCodes.map(::normalizeCredential).toMutableSet()
    private val devices = mutableMapOf<String, Device>()
    private val expected = expectedAmounts.map { Expected("pay_${hex(6)}", it) }.toMutableList()
    private val nonces = mutableSetOf<String>()
    private val events = mutableMapOf<String, JSONObject>()
    private val discoveries = mutableMapOf<String, JSONObject>()
    private val registry = JSONObject(registryFile.readText())
    private var registryRevision = 0
    private var verification: JSONObject? = null

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> handle(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    @Synchronized
    fun addPairingCode(code: String) {
        credentials += normalizeCredential(code)
    }

    @Synchronized
    fun expectPayment(amount: Long) {
        expected += Expected("pay_${hex(6)}", amount)
    }

    @Synchronized
    fun revoke(deviceId: String) {
        devices[deviceId]?.revoked = true
    }

    /** Opens a provider verification with a small random challenge amount; returns that amount. */
    @Synchronized
    fun openVerification(providerCode: String): Long {
        val amount = 101L + random.nextInt(899)
        verification = JSONObject()
            .put("session_id", "ver_${hex(6)}")
            .put("provider_code", providerCode.uppercase())
            .put("challenge_amount", amount)
            .put("expires_at_ms", System.currentTimeMillis() + 10 * 60_000L)
        return amount
    }

    @Synchronized
    fun closeVerification() {
        verification = null
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.path
        val body = exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() }
        var deviceId = exchange.requestHeaders.getFirst("X-Lanletec-Device-Id") ?: "-"
        val verdict = synchronized(this) {
            try {
                if (method == "POST" && path == "/bridge/v1/pair") {
                    pair(JSONObject(body)).also { deviceId = it.body.optString("device_id", "-") }
                } else {
                    val route = ROUTES[method to path]
                    if (route == null) {
                        Verdict(404, error("NOT_FOUND"), "no such path")
                    } else {
                        authenticate(exchange, method, path, body)?.let { fail -> Verdict(401, error(fail), fail) }
                            ?: route(this, devices.getValue(deviceId), if (body.isBlank()) JSONObject() else JSONObject(body))
                    }
                }
            } catch (e: org.json.JSONException) {
                Verdict(400, error("INVALID_JSON"), "invalid json")
            }
        }
        println("[backend] $method $path device=$deviceId -> ${verdict.code} ${verdict.outcome}")
        val bytes = verdict.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(verdict.code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun pair(body: JSONObject): Verdict {
        val credential = body.optString("pairing_token").ifBlank { body.optString("pairing_code") }.trim()
        if (credential.isBlank()) return Verdict(400, error("PAIRING_CREDENTIAL_REQUIRED"), "no credential")
        if (!credentials.remove(credential)) return Verdict(404, error("PAIRING_CODE_INVALID"), "unknown or used credential")
        val device = Device("dev_${hex(8)}", hex(32))
        devices[device.id] = device
        return Verdict(
            201,
            JSONObject()
                .put("device_id", device.id)
                .put("device_secret", device.secret)
                .put("merchant", JSONObject().put("name", merchantName)),
            "paired",
        )
    }

    /** Returns the reason a signed request is refused, or null when it passes. */
    private fun authenticate(exchange: HttpExchange, method: String, path: String, body: String): String? {
        val headers = exchange.requestHeaders
        val device = devices[headers.getFirst("X-Lanletec-Device-Id").orEmpty()] ?: return "DEVICE_NOT_FOUND"
        if (device.revoked) return "DEVICE_REVOKED"
        val timestamp = headers.getFirst("X-Lanletec-Timestamp").orEmpty()
        val nonce = headers.getFirst("X-Lanletec-Nonce").orEmpty()
        val canonical = "$timestamp.$nonce.$method.$path.${sha256Hex(body.toByteArray(Charsets.UTF_8))}"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(device.secret.toByteArray(Charsets.UTF_8), "HmacSHA256")) }
        val expectedSignature = "v1=" + toHex(mac.doFinal(canonical.toByteArray(Charsets.UTF_8)))
        val given = headers.getFirst("X-Lanletec-Signature").orEmpty()
        if (!MessageDigest.isEqual(expectedSignature.toByteArray(), given.toByteArray())) return "SIGNATURE_INVALID"
        val seconds = timestamp.toLongOrNull() ?: return "TIMESTAMP_INVALID"
        if (abs(System.currentTimeMillis() / 1000L - seconds) > 300) return "TIMESTAMP_OUT_OF_RANGE"
        if (!nonces.add("${device.id}:$nonce")) return "NONCE_REUSED"
        return null
    }

    private fun heartbeat(device: Device, body: JSONObject): Verdict {
        device.lastHeartbeat = body.put("received_at_ms", System.currentTimeMillis())
        val reply = JSONObject().put("ok", true).put("server_time_ms", System.currentTimeMillis())
        activeVerification()?.let { reply.put("provider_verification", it) }
        return Verdict(200, reply, if (reply.has("provider_verification")) "ok, verification open" else "ok")
    }

    private fun me(device: Device, body: JSONObject) = Verdict(
        200,
        JSONObject()
            .put("device_id", device.id)
            .put("merchant", JSONObject().put("name", merchantName))
            .put("last_heartbeat", device.lastHeartbeat ?: JSONObject.NULL),
        "ok",
    )

    private fun paymentEvent(device: Device, body: JSONObject): Verdict {
        val eventId = body.optString("event_id")
        if (eventId.isBlank() || body.optLong("amount") <= 0L) return Verdict(422, error("EVENT_INVALID"), "invalid event")
        events["${device.id}:$eventId"]?.let { return Verdict(200, it, "repeat of $eventId") }
        val match = expected.firstOrNull { !it.paid && it.amount == body.optLong("amount") }
        match?.paid = true
        val reply = JSONObject()
            .put("event_id", "evt_${hex(8)}")
            .put("matched", match != null)
            .put("match_status", if (match != null) "matched" else "unmatched")
        match?.let { reply.put("payment_id", it.paymentId) }
        events["${device.id}:$eventId"] = reply
        return Verdict(201, reply, reply.getString("match_status"))
    }

    private fun providerRegistry(device: Device, body: JSONObject) = Verdict(
        200,
        JSONObject()
            .put("registry_version", "${registry.getString("registry_version")}.$registryRevision")
            .put("providers", registry.getJSONArray("providers")),
        "version ${registry.getString("registry_version")}.$registryRevision",
    )

    private fun providerDiscovery(device: Device, body: JSONObject): Verdict {
        discoveries[body.optString("discovery_id", UUID.randomUUID().toString())] = body
        val packageName = body.optString("package_name").trim().lowercase()
        val open = activeVerification()
        val reply = JSONObject().put("verification_passed", false)
        if (open != null && body.has("amount") && body.optLong("amount") == open.getLong("challenge_amount")) {
            val provider = provider(open.getString("provider_code"))
                ?: JSONObject().put("code", open.getString("provider_code")).put("packages", JSONArray()).also {
                    registry.getJSONArray("providers").put(it)
                }
            if ((0 until provider.getJSONArray("packages").length()).none { provider.getJSONArray("packages").getString(it) == packageName }) {
                provider.getJSONArray("packages").put(packageName)
                registryRevision++
            }
            verification = null
            return Verdict(200, reply.put("verification_passed", true).put("reason", "verification_passed").named(provider), "verification passed")
        }
        val certificate = body.optString("certificate_sha256")
        val sameSigner = providers().firstOrNull { certificate.isNotBlank() && it.optString("certificate_sha256").equals(certificate, true) }
        if (sameSigner != null) {
            return Verdict(200, reply.put("reason", "provider_drift_candidate").named(sameSigner), "drift candidate ${sameSigner.getString("code")}")
        }
        return Verdict(200, reply.put("reason", "recorded"), "recorded")
    }

    private fun JSONObject.named(provider: JSONObject) =
        put("inferred_provider", provider.getString("code")).put("provider_name", provider.optString("display_name", provider.getString("code")))

    private fun activeVerification(): JSONObject? =
        verification?.takeIf { it.getLong("expires_at_ms") > System.currentTimeMillis() }

    private fun providers(): List<JSONObject> = registry.getJSONArray("providers").let { array -> (0 until array.length()).map(array::getJSONObject) }

    private fun provider(code: String) = providers().firstOrNull { it.getString("code").equals(code, true) }

    private fun error(word: String) = JSONObject().put("error", word)

    private fun hex(bytes: Int) = toHex(ByteArray(bytes).also(random::nextBytes))

    companion object {
        private val ROUTES: Map<Pair<String, String>, BackendStandIn.(Device, JSONObject) -> Verdict> = mapOf(
            ("POST" to "/bridge/v1/heartbeat") to BackendStandIn::heartbeat,
            ("GET" to "/bridge/v1/me") to BackendStandIn::me,
            ("POST" to "/bridge/v1/payment-events") to BackendStandIn::paymentEvent,
            ("GET" to "/bridge/v1/provider-registry") to BackendStandIn::providerRegistry,
            ("POST" to "/bridge/v1/provider-discoveries") to BackendStandIn::providerDiscovery,
        )

        private fun normalizeCredential(raw: String): String =
            raw.trim().let { if (it.startsWith("pair_lanletec_")) it else it.replace("-", "").uppercase() }

        private fun sha256Hex(bytes: ByteArray) = toHex(MessageDigest.getInstance("SHA-256").digest(bytes))

        private fun toHex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}
