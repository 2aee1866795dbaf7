/*
 * Drives MainActivity under Robolectric against a BackendStandIn server that knows one merchant
 * and one pairing code. Each test launches the activity through its full create-to-resume setup,
 * clicks navigation views and reads back the texts and list rows each page draws. The activity
 * runs pairing on a background thread, so checks that follow a pairing poll with awaitText instead
 * of reading at once.
 */
package id.lanletec.bridge

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import id.lanletec.bridge.data.ActivityLogStore
import id.lanletec.bridge.data.PaymentEventStore
import id.lanletec.bridge.data.SecureStore
import id.lanletec.bridge.stubs.BackendStandIn
import id.lanletec.bridge.stubs.BridgeHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance per test, so each test starts its own backend here and tearDown
     * stops it.
     */
    private val backend = BackendStandIn(merchantName = "Warung Sari", pairingCodes = listOf("QW-77")).start()

    @Before
    fun setUp() = BridgeHost.start(context)

    @After
    fun tearDown() = backend.stop()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    /**
     * Polls until the text matches, then asserts anyway, so a timeout reports the text actually
     * shown.
     */
    private fun MainActivity.awaitText(id: Int, expected: String) {
        BridgeHost.await { text(id) == expected }
        assertEquals(expected, text(id))
    }

    /**
     * Fills the form on the currently shown page, so the activity must be on the pairing layout,
     * as it is after launching unpaired.
     */
    private fun MainActivity.pair(code: String) {
        findViewById<EditText>(R.id.serverInput)!!.setText(backend.url)
        findViewById<EditText>(R.id.pairInput)!!.setText(code)
        findViewById<View>(R.id.pairButton)!!.performClick()
    }

    @Test
    fun pairingFormConnectsOrShowsTheErrorWord() {
        val activity = launch()
        assertEquals("Belum terhubung", activity.text(R.id.headerStatusBadge))
        // A blank code is refused with an error word, which the page shows as the detail line
        // under "Pairing gagal".
        activity.pair("  ")
        activity.awaitText(R.id.pairingStatusDetail, "PAIRING_CREDENTIAL_REQUIRED")
        assertEquals("Pairing gagal", activity.text(R.id.pairingStatusTitle))

        // The lower-case code pairs with "QW-77", so codes are expected to match regardless of
        // case.
        activity.pair("qw-77")
        activity.awaitText(R.id.pairingStatusTitle, "Terhubung")
        assertEquals("Merchant: Warung Sari", activity.text(R.id.pairingStatusDetail))
        // The header badge changes without a page switch, through the pairing callback's own badge
        // refresh.
        assertEquals("Terhubung", activity.text(R.id.headerStatusBadge))
        activity.findViewById<View>(R.id.navHome)!!.performClick()
        assertEquals("Terhubung ke Warung Sari", activity.text(R.id.homeConnectionTitle))
    }

    @Test
    fun transactionsListQueuedEvents() {
        PaymentEventStore(context).enqueue(testCandidate("e1", 75_000))
        val activity = launch()
        activity.findViewById<View>(R.id.navTransactions)!!.performClick()
        val list = activity.findViewById<LinearLayout>(R.id.transactionList)!!
        assertEquals(1, list.childCount)
        val row = (list.getChildAt(0) as TextView).text.toString()
        // The Indonesian locale groups thousands with a dot, so 75_000 becomes "Rp75.000". An
        // undelivered event with no attempts ends its row with "percobaan 0".
        assertTrue(row, row.startsWith("DANA | Rp75.000") && row.endsWith("Menunggu | percobaan 0"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.transactionEmpty)!!.visibility)
    }

    @Test
    fun logPageClearsTheLog() {
        ActivityLogStore(context).append("system", "Notification listener aktif")
        val activity = launch()
        activity.findViewById<View>(R.id.navLogs)!!.performClick()
        assertEquals(1, activity.findViewById<LinearLayout>(R.id.logList)!!.childCount)
        activity.findViewById<View>(R.id.logClearButton)!!.performClick()
        assertEquals(0, activity.findViewById<LinearLayout>(R.id.logList)!!.childCount)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.logEmpty)!!.visibility)
        assertTrue(ActivityLogStore(context).entries().isEmpty())
    }

    @Test
    fun settingsDisconnectReturnsToPairing() {
        val activity = launch()
        // "QW77" without the dash still pairs with "QW-77".
        activity.pair("QW77")
        activity.awaitText(R.id.pairingStatusTitle, "Terhubung")
        activity.findViewById<View>(R.id.headerSettingsButton)!!.performClick()
        assertEquals("Merchant: Warung Sari", activity.text(R.id.settingsMerchant))
        activity.findViewById<View>(R.id.settingsDisconnectButton)!!.performClick()
        assertFalse(SecureStore(context).isPaired())
        // Disconnecting redraws the pairing page, whose title and the header badge both read the
        // unpaired label.
        assertEquals("Belum terhubung", activity.text(R.id.pairingStatusTitle))
        assertEquals("Belum terhubung", activity.text(R.id.headerStatusBadge))
    }
}
