/*
 * Exercises the local stores under Robolectric: the payment queue's dedupe, retry backoff and size
 * limit, the provider verification context, provider recency windows, and when a remote provider
 * registry replaces the built-in catalog. Each check writes and reads through new store objects on
 * the application context.
 */
package id.lanletec.bridge.data

import id.lanletec.bridge.testCandidate
import id.lanletec.bridge.notification.ProviderRegistry
import id.lanletec.bridge.notification.RemoteProviderRegistry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun paymentQueueDedupesByFingerprintAndWindow() {
        val store = PaymentEventStore(context)
        assertTrue(store.enqueue(testCandidate("a", 10_000, 1_000_000)))
        // All times are in milliseconds. The same fingerprint is refused even with another amount
        // and time. "b" has a new fingerprint but the same provider and amount exactly 10_000 ms
        // after "a", and is refused; "c", one millisecond later, is kept. So the window is 10
        // seconds inclusive. Another provider with the same amount and time is kept, which gives
        // three pending events.
        assertFalse(store.enqueue(testCandidate("a", 99_000, 5_000_000)))
        assertFalse(store.enqueue(testCandidate("b", 10_000, 1_010_000)))
        assertTrue(store.enqueue(testCandidate("c", 10_000, 1_010_001)))
        assertTrue(store.enqueue(testCandidate("d", 10_000, 1_000_000, provider = "OVO")))
        assertEquals(3, store.pendingCount())
    }

    @Test
    fun retriesBackOffAndDeliveredEventsLeaveTheQueue() {
        val store = PaymentEventStore(context)
        store.enqueue(testCandidate("a", 10_000, 1_000_000))
        store.enqueue(testCandidate("b", 20_000, 1_000_000))
        val before = System.currentTimeMillis()
        // The first failure moves the next attempt about ten seconds ahead. After nine failures in
        // all the delay has reached one hour, and an event still waiting out its delay is left out
        // of readyForDelivery.
        store.markRetry("a", "HTTP_500")
        val first = store.recent().single { it.eventId == "a" }
        assertEquals(1, first.attemptCount)
        assertTrue(first.nextAttemptAt - before in 10_000L..11_000L)
        repeat(8) { store.markRetry("a", "HTTP_500") }
        assertTrue(store.recent().single { it.eventId == "a" }.nextAttemptAt - before in 3_600_000L..3_601_000L)
        assertEquals(listOf("b"), store.readyForDelivery().map { it.eventId })

        // A delivered event leaves the ready list but stays visible in recent, together with the
        // server's payment id.
        store.markDelivered("b", "evt_1", "matched", "pay_1")
        assertEquals(emptyList<String>(), store.readyForDelivery().map { it.eventId })
        assertEquals(1, store.deliveredCount())
        assertEquals("pay_1", store.recent().single { it.eventId == "b" }.matchedPaymentId)
    }

    @Test
    fun fullQueueDropsDeliveredBeforePending() {
        val store = PaymentEventStore(context)
        store.enqueue(testCandidate("first", 1, 0))
        store.enqueue(testCandidate("delivered", 2, 0))
        store.markDelivered("delivered", null, null, null)
        // The amounts differ so the 10-second window does not merge events that all share time 0.
        // With "first", "delivered" and 249 more, the queue would hold 251 events. It keeps 250,
        // all pending, so the delivered event was dropped first.
        for (i in 1..249) store.enqueue(testCandidate("p$i", 100L + i, 0))
        assertEquals(250, store.recent(250).size)
        assertEquals(250, store.pendingCount())
        // Once the queue is full of pending events, a new one pushes out the oldest pending event,
        // "first".
        store.enqueue(testCandidate("last", 1_000, 0))
        assertEquals(250, store.pendingCount())
        assertFalse(store.recent(250).any { it.eventId == "first" })
    }

    @Test
    fun verificationContextNeedsEveryFieldAndExpires() {
        val store = SecureStore(context)
        val now = System.currentTimeMillis()
        // The provider code is trimmed and upper-cased when stored.
        store.setProviderVerificationContext("s1", " seabank ", 137, now + 60_000)
        assertEquals(SecureStore.ProviderVerificationContext("s1", "SEABANK", 137, now + 60_000), store.activeProviderVerification(now))
        // The context counts as expired at its expiry instant. After that check it is gone even
        // when asked with an earlier time.
        assertNull(store.activeProviderVerification(now + 60_000))
        assertNull(store.activeProviderVerification(now))

        store.setProviderVerificationContext("s2", "SEABANK", 137, now + 60_000)
        // Storing a zero amount replaces the valid context before it, and the result is treated as
        // no context.
        store.setProviderVerificationContext("s3", "SEABANK", 0, now + 60_000)
        assertNull(store.activeProviderVerification(now))
    }

    @Test
    fun providersCountOnlyWithinTheirWindow() {
        val day = 24L * 60 * 60 * 1000
        val now = System.currentTimeMillis()
        // Writes the raw preference JSON directly to place seen-times 31 days and 2 days in the
        // past.
        context.getSharedPreferences("lanletec_bridge", 0).edit()
            .putString("provider_seen_v1", JSONObject().put("BCA", now - 31 * day).put("OVO", now - 2 * day).toString())
            .commit()
        val store = SecureStore(context)
        store.markProviderSeen(" dana ")
        // The 31-day-old provider drops out of the names. The two-day-old one is still listed, but
        // only the provider just marked (trimmed and upper-cased) counts as active, so the listing
        // window and the active window differ.
        assertEquals(listOf("DANA", "OVO"), store.providerNames())
        assertEquals(1, store.activeProviderCount())
    }

    @Test
    fun remoteRegistryIsKeptOnlyWhenCompleteAndWinsOverTheCatalog() {
        val entry = JSONObject("""{"code":"walletx","display_name":"Wallet X","packages":[" ID.DANA ","id.walletx"],"rules":{"incoming_signals":["uang kaget"]}}""")
        // An update with an empty provider list, or without registry_version, is refused and
        // leaves the built-in catalog in charge.
        assertFalse(RemoteProviderRegistry.update(context, JSONObject().put("registry_version", "1").put("providers", org.json.JSONArray())))
        assertFalse(RemoteProviderRegistry.update(context, JSONObject().put("providers", org.json.JSONArray().put(entry))))
        assertEquals("OVO", ProviderRegistry.fromPackage(context, "ovo.id")?.code)
        assertEquals("DANA", ProviderRegistry.fromPackage(context, "id.dana")?.code)
        assertNull(ProviderRegistry.fromPackage(context, "id.walletx"))

        assertTrue(RemoteProviderRegistry.update(context, JSONObject().put("registry_version", "7").put("providers", org.json.JSONArray().put(entry))))
        assertEquals("7", RemoteProviderRegistry.registryVersion(context))
        // After a complete update the remote entry overrides the catalog for a package both name.
        // Packages are trimmed and lower-cased, the code is upper-cased and the type comes out
        // BANK. Lookups also trim and ignore case, and packages the remote list does not name
        // still resolve from the catalog.
        assertEquals(ProviderRegistry.Provider("WALLETX", "Wallet X", ProviderRegistry.Type.BANK, setOf("id.dana", "id.walletx")), ProviderRegistry.fromPackage(context, "id.dana"))
        assertEquals("WALLETX", ProviderRegistry.fromPackage(context, " ID.WalletX ")?.code)
        assertEquals(listOf("uang kaget"), RemoteProviderRegistry.byCode(context, "walletx")?.rules?.incomingSignals)
        assertEquals("OVO", ProviderRegistry.fromPackage(context, "ovo.id")?.code)
        assertEquals("MANDIRI", ProviderRegistry.fromPackage(context, "id.bmri.livinmerchant")?.code)
    }
}
