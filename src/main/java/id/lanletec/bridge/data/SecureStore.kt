/*
 * Keeps the bridge app's pairing and status state in one private SharedPreferences file, with the
 * device secret encrypted under an AES-GCM key held in the Android Keystore. putSecret and
 * getSecret wrap and unwrap that secret, setConnection stores the server, device and merchant
 * values, and isPaired requires all of them plus a secret that still decrypts. Notification
 * counters restart each local calendar day, a provider-verification challenge is stored with an
 * expiry and purged when read after it lapses, and provider codes are kept with last-seen
 * timestamps in a JSON object. clearCredentials drops pairing and verification data but keeps the
 * installation id, counters and provider map.
 */
package id.lanletec.bridge.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class SecureStore(private val context: Context) {
    /**
     * Snapshot returned by activeProviderVerification, and only when every stored field is valid
     * and unexpired.
     */
    data class ProviderVerificationContext(
        val sessionId: String,
        val providerCode: String,
        val challengeAmount: Long,
        val expiresAtMs: Long,
    )

    private val prefs: SharedPreferences =
        context.getSharedPreferences("lanletec_bridge", Context.MODE_PRIVATE)

    private val alias = "lanletec_bridge_device_secret_v1"

    private fun keyStore(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * The key is created lazily on the first encrypt or decrypt; if it is missing when getSecret
     * runs, a fresh key is made and the old ciphertext then fails to decrypt, so getSecret returns
     * null.
     */
    private fun getOrCreateKey(): SecretKey {
        (keyStore().getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        val spec = KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    fun putSecret(secret: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the Keystore generates a fresh random one on each call, and it has
        // to be stored next to the ciphertext for decryption.
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(secret.toByteArray(StandardCharsets.UTF_8))
        // Layout is the IV followed by the ciphertext with its GCM tag; getSecret splits at 12
        // bytes, matching the 12-byte IV the Keystore produces for GCM.
        val combined = ByteArray(cipher.iv.size + encrypted.size)
        System.arraycopy(cipher.iv, 0, combined, 0, cipher.iv.size)
        System.arraycopy(encrypted, 0, combined, cipher.iv.size, encrypted.size)
        prefs.edit().putString("device_secret", Base64.encodeToString(combined, Base64.NO_WRAP)).apply()
    }

    fun getSecret(): String? {
        return try {
            val raw = prefs.getString("device_secret", null) ?: return null
            val bytes = Base64.decode(raw, Base64.NO_WRAP)
            // Fewer than 13 bytes cannot hold the 12-byte IV plus any ciphertext, so a stored
            // value that decodes to 12 bytes gives null.
            if (bytes.size < 13) return null
            val iv = bytes.copyOfRange(0, 12)
            val encrypted = bytes.copyOfRange(12, bytes.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, iv))
            String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
        } catch (_: Exception) {
            // Bad Base64, a tag mismatch after the key was replaced, or a Keystore error all give
            // null, so isPaired treats an undecryptable secret as absent.
            null
        }
    }

    /**
     * A blank stored id is replaced as well as a missing one, and clearCredentials never removes
     * it, so the id outlives unpairing.
     */
    fun installationId(): String {
        var id = prefs.getString("installation_id", null)
        if (id.isNullOrBlank()) {
            id = "install-${UUID.randomUUID()}"
            prefs.edit().putString("installation_id", id).apply()
        }
        return id
    }

    fun setConnection(server: String, deviceId: String, merchantName: String) {
        // trimEnd removes every trailing slash, so "host/api//" is stored as "host/api".
        prefs.edit()
            .putString("server_url", server.trimEnd('/'))
            .putString("device_id", deviceId)
            .putString("merchant_name", merchantName)
            .apply()
    }

    fun serverUrl(): String? = prefs.getString("server_url", null)
    fun deviceId(): String? = prefs.getString("device_id", null)
    fun merchantName(): String? = prefs.getString("merchant_name", null)
    /**
     * Each call decrypts the secret through the Keystore, not just a presence check.
     */
    fun isPaired(): Boolean = !serverUrl().isNullOrBlank() && !deviceId().isNullOrBlank() && !getSecret().isNullOrBlank()

    fun putLastSync(epochMs: Long) {
        prefs.edit().putLong("last_sync", epochMs).apply()
    }

    fun lastSync(): Long = prefs.getLong("last_sync", 0L)

    fun incrementNotification(packageName: String, providerCode: String? = null) {
        val day = dayKey()
        val sameDay = prefs.getString("notification_day", null) == day
        // If notification_day holds the previous day's key with a count of 5, the next call writes
        // today's key with a count of 1 while the total keeps rising.
        val today = if (sameDay) prefs.getLong("notification_count_today", 0L) + 1L else 1L
        val total = prefs.getLong("notification_count_total", 0L) + 1L
        val editor = prefs.edit()
            .putString("notification_day", day)
            .putLong("notification_count_today", today)
            .putLong("notification_count_total", total)
            .putString("last_notification_package", packageName.take(180))
            .putLong("last_notification_at", System.currentTimeMillis())
        // A blank provider leaves the previously stored provider in place rather than clearing it.
        if (!providerCode.isNullOrBlank()) {
            editor.putString("last_notification_provider", providerCode.take(32))
        }
        editor.apply()
    }

    fun notificationCount(): Long {
        // After the day rolls over with no new notification this reports 0 without rewriting the
        // stored count.
        return if (prefs.getString("notification_day", null) == dayKey()) {
            prefs.getLong("notification_count_today", 0L)
        } else {
            0L
        }
    }

    fun lastNotificationPackage(): String? = prefs.getString("last_notification_package", null)

    fun setProviderVerificationContext(
        sessionId: String,
        providerCode: String,
        challengeAmount: Long,
        expiresAtMs: Long,
    ) {
        // Only a fully valid context is stored; any invalid field clears an existing context
        // instead of leaving a stale one behind.
        if (sessionId.isNotBlank() && providerCode.isNotBlank() && challengeAmount > 0 && expiresAtMs > 0) {
            prefs.edit()
                .putString("provider_verify_session_id", sessionId.take(80))
                .putString("provider_verify_code", providerCode.trim().uppercase(Locale.ROOT).take(32))
                .putLong("provider_verify_amount", challengeAmount)
                .putLong("provider_verify_expires_at", expiresAtMs)
                .apply()
        } else {
            clearProviderVerificationContext()
        }
    }

    fun clearProviderVerificationContext() {
        prefs.edit()
            .remove("provider_verify_session_id")
            .remove("provider_verify_code")
            .remove("provider_verify_amount")
            .remove("provider_verify_expires_at")
            .apply()
    }

    fun activeProviderVerification(nowMs: Long = System.currentTimeMillis()): ProviderVerificationContext? {
        val sessionId = prefs.getString("provider_verify_session_id", null).orEmpty()
        val providerCode = prefs.getString("provider_verify_code", null).orEmpty()
        val challengeAmount = prefs.getLong("provider_verify_amount", 0L)
        val expiresAtMs = prefs.getLong("provider_verify_expires_at", 0L)
        // An expiry equal to nowMs counts as expired.
        if (sessionId.isBlank() || providerCode.isBlank() || challengeAmount <= 0 || expiresAtMs <= nowMs) {
            // Clears only when something is stored, so an empty state causes no write.
            if (sessionId.isNotBlank() || providerCode.isNotBlank() || challengeAmount > 0 || expiresAtMs > 0) {
                clearProviderVerificationContext()
            }
            return null
        }
        return ProviderVerificationContext(sessionId, providerCode, challengeAmount, expiresAtMs)
    }

    fun markProviderSeen(providerCode: String) {
        val code = providerCode.trim().uppercase(Locale.ROOT)
        if (code.isBlank()) return
        val nowMs = System.currentTimeMillis()
        val current = readProviderMap()
        // Each code keeps only its latest sighting, and nothing here ever removes an entry.
        current.put(code, nowMs)
        prefs.edit().putString("provider_seen_v1", current.toString()).apply()
    }

    /**
     * The default window is 30 days, 2,592,000,000 ms; older or non-positive entries are skipped
     * but stay in the stored map, and the result is sorted alphabetically.
     */
    fun providerNames(maxAgeMs: Long = 30L * 24L * 60L * 60L * 1000L): List<String> {
        val nowMs = System.currentTimeMillis()
        val current = readProviderMap()
        val names = ArrayList<String>()
        val iterator = current.keys()
        while (iterator.hasNext()) {
            val code = iterator.next()
            val seenMs = current.optLong(code, 0L)
            if (seenMs > 0 && nowMs - seenMs <= maxAgeMs) {
                names.add(code)
            }
        }
        return names.sorted()
    }

    /**
     * Uses the same filter with a 24-hour window of 86,400,000 ms.
     */
    fun activeProviderCount(): Int = providerNames(24L * 60L * 60L * 1000L).size

    private fun readProviderMap(): JSONObject {
        // A missing or unparsable value yields an empty map, so the next markProviderSeen
        // overwrites corrupt data.
        val raw = prefs.getString("provider_seen_v1", null) ?: return JSONObject()
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    /**
     * Formats the current date in the device's default time zone; Locale.US keeps the digits ASCII
     * so keys compare reliably.
     */
    private fun dayKey(): String = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())

    /**
     * The Keystore key itself is not deleted, so a later putSecret reuses it.
     */
    fun clearCredentials() {
        prefs.edit()
            .remove("device_secret")
            .remove("server_url")
            .remove("device_id")
            .remove("merchant_name")
            .remove("last_sync")
            .remove("provider_verify_session_id")
            .remove("provider_verify_code")
            .remove("provider_verify_amount")
            .remove("provider_verify_expires_at")
            .apply()
    }
}
