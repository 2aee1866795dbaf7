/*
 * Checks under Robolectric that the notification listener turns a known provider's payment
 * notification into one stored payment event and one payment log entry, even when the notification
 * arrives twice.
 */
package id.lanletec.bridge.service

import id.lanletec.bridge.data.ActivityLogStore
import id.lanletec.bridge.data.PaymentEventStore
import id.lanletec.bridge.stubs.BridgeHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PaymentDetectionTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = BridgeHost.start(context)

    @Test
    fun knownProviderPaymentIsQueuedAndLoggedOnce() {
        val listener = Robolectric.buildService(LanletecNotificationListener::class.java).create().get()
        val now = System.currentTimeMillis()

        listener.onNotificationPosted(BridgeHost.notification(context, "id.dana", "DANA", "Dana masuk Rp 50.000", now, id = 1))
        // Same package, title and text with a new id, 4_000 ms later; the assertions below expect
        // no second event or log entry from it.
        listener.onNotificationPosted(BridgeHost.notification(context, "id.dana", "DANA", "Dana masuk Rp 50.000", now + 4_000, id = 2))

        val events = PaymentEventStore(context).recent()
        assertEquals(1, events.size)
        assertEquals("DANA", events[0].provider)
        // "Rp 50.000" must come out as 50_000, so the dot is read as a thousands separator.
        assertEquals(50_000L, events[0].amount)
        assertEquals(listOf("DANA | Rp50.000"), ActivityLogStore(context).entriesByType("payment").map { it.title })
    }
}
