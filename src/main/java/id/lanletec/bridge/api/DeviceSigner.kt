/*
 * Builds HMAC request signatures. signature hashes the raw body with SHA-256, joins it with the
 * timestamp, nonce, upper-cased method and path using dots, and signs that string with HMAC-SHA256
 * keyed by the UTF-8 secret. nonce supplies random values for callers to pass in.
 */
package id.lanletec.bridge.api

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object DeviceSigner {
    fun sha256Hex(input: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(input.toByteArray(Charsets.UTF_8))
        return bytes.joinToString(separator = "") { "%02x".format(it) }
    }

    fun nonce(): String {
        // 18 random bytes encode to exactly 24 Base64 characters, so no padding is ever needed.
        val bytes = ByteArray(18)
        SecureRandom().nextBytes(bytes)
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    fun signature(secret: String, timestamp: String, nonce: String, method: String, path: String, rawBody: String): String {
        val bodyHash = sha256Hex(rawBody)
        // The method is upper-cased here, so "post" and "POST" give the same signature.
        val canonical = "$timestamp.$nonce.${method.uppercase()}.$path.$bodyHash"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(secret.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        return "v1=" + mac.doFinal(canonical.toByteArray(Charsets.UTF_8)).joinToString(separator = "") { "%02x".format(it) }
    }
}
