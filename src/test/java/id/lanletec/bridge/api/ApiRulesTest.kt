/*
 * Checks two helpers of the API layer: how a typed server address is normalized or refused, and
 * how a request signature is built.
 */
package id.lanletec.bridge.api

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ApiRulesTest {
    @Test
    fun serverUrlsAreNormalizedAndPublicHttpRefused() {
        // Whitespace, the path and the trailing slash are dropped and the host is lower-cased,
        // leaving the scheme, the host and any port.
        assertEquals("https://pay.example.com", BridgeApi.normalizeServer(" https://Pay.Example.com/bridge "))
        assertEquals("http://192.168.1.5:8080", BridgeApi.normalizeServer("http://192.168.1.5:8080/"))
        assertEquals("http://172.20.0.1", BridgeApi.normalizeServer("http://172.20.0.1"))
        // Plain http is accepted only for private addresses. 172.20.x lies in the 172.16 to 172.31
        // private block and 172.40.x does not. A hostname that merely starts with "10." is not
        // treated as an address.
        assertNull(BridgeApi.normalizeServer("http://172.40.0.1"))
        assertNull(BridgeApi.normalizeServer("http://pay.example.com"))
        assertNull(BridgeApi.normalizeServer("http://10.pay.example.com"))
        assertNull(BridgeApi.normalizeServer("ftp://192.168.1.5"))
        assertNull(BridgeApi.normalizeServer("not a url"))
    }

    @Test
    fun signatureIsHmacOfTheCanonicalRequest() {
        val body = """{"amount":5000}"""
        val bodyHash = java.security.MessageDigest.getInstance("SHA-256").digest(body.toByteArray())
            .joinToString("") { "%02x".format(it) }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec("s3cret".toByteArray(), "HmacSHA256")) }
        val expected = "v1=" + mac.doFinal("1700000000.n1.POST./bridge/v1/payment-events.$bodyHash".toByteArray())
            .joinToString("") { "%02x".format(it) }

        // Builds the canonical string from the timestamp, nonce, upper-cased method, path and hex
        // SHA-256 of the body, joined by dots. It is signed with HMAC-SHA256 under the secret,
        // written as hex and prefixed "v1=". The lower-case "post" passed in must come out
        // upper-cased.
        assertEquals(expected, DeviceSigner.signature("s3cret", "1700000000", "n1", "post", "/bridge/v1/payment-events", body))
    }
}
