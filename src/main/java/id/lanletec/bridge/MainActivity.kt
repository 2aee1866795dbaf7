/*
 * Shows the bridge's single screen, one page layout at a time inside contentFrame, chosen by the
 * bottom navigation and the header settings button. Every page switch goes through show. It clears
 * the frame, inflates the layout, recomputes the connection status for the header badge and fills
 * the page from the stores, which are read again on each draw. The current layout id is kept in
 * page so onResume can redraw it. Network work runs on a plain thread through background, and its
 * callback first checks that the same page is still shown before touching views.
 */
package id.lanletec.bridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import id.lanletec.bridge.api.BridgeApi
import id.lanletec.bridge.data.ActivityLogStore
import id.lanletec.bridge.data.PaymentEventStore
import id.lanletec.bridge.data.RecoveryStateStore
import id.lanletec.bridge.data.SecureStore
import id.lanletec.bridge.service.PaymentEventDelivery
import id.lanletec.bridge.util.DeviceInfo
import id.lanletec.bridge.worker.BridgeRecoveryScheduler
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The launcher: one page at a time in contentFrame, switched by the bottom navigation. */
class MainActivity : Activity() {
    /**
     * Indonesian locale used for both dates and amounts, so 75000 formats as "75.000" and month
     * names come out in Indonesian.
     */
    private val indonesian = Locale("id", "ID")
    private lateinit var contentFrame: FrameLayout
    /**
     * Holds a layout resource id, not an index. It stays 0 only until onCreate picks the first
     * page, and callbacks compare it to tell whether the user has moved on.
     */
    private var page = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        contentFrame = view(R.id.contentFrame)
        view<TextView>(R.id.versionText).text = "v${BuildConfig.VERSION_NAME}"
        // The navigation settings item and the header settings button both map to the same layout,
        // so two buttons share one page.
        mapOf(
            R.id.navHome to R.layout.page_home,
            R.id.navTransactions to R.layout.page_transactions,
            R.id.navPairing to R.layout.page_pairing,
            R.id.navLogs to R.layout.page_logs,
            R.id.navSettings to R.layout.page_settings,
            R.id.headerSettingsButton to R.layout.page_settings,
        ).forEach { (button, layout) -> view<View>(button).setOnClickListener { show(layout) } }
        // onCreate only picks the page and draws nothing, because onResume always runs after
        // onCreate and calls show with this value. An unpaired device therefore opens on the
        // pairing form.
        page = if (SecureStore(this).isPaired()) R.layout.page_home else R.layout.page_pairing
    }

    override fun onResume() {
        super.onResume()
        // Statuses may have changed in system settings, so the page is drawn anew on return.
        show(page)
    }

    /**
     * Views are found by id among contentFrame's current children, so every helper below works
     * only for the layout inflated here. Removing the old views first also keeps fill from
     * stacking rows from an earlier draw.
     */
    private fun show(layout: Int) {
        page = layout
        contentFrame.removeAllViews()
        layoutInflater.inflate(layout, contentFrame, true)
        val status = connectionStatus()
        badge(R.id.headerStatusBadge, status)
        when (layout) {
            R.layout.page_home -> showHome(status)
            R.layout.page_pairing -> showPairing()
            R.layout.page_transactions -> showTransactions()
            R.layout.page_logs -> showLogs()
            R.layout.page_settings -> showSettings()
        }
    }

    /**
     * Revocation is checked before pairing, so a revoked device that still holds credentials shows
     * "Dicabut" in the danger color. The color resource doubles as the status key that showHome
     * switches on.
     */
    private fun connectionStatus(): Pair<String, Int> = when {
        RecoveryStateStore(this).isRevoked() -> "Dicabut" to R.color.lanletec_danger
        SecureStore(this).isPaired() -> "Terhubung" to R.color.lanletec_success
        else -> "Belum terhubung" to R.color.lanletec_warning
    }

    private fun badge(id: Int, status: Pair<String, Int>) {
        view<TextView>(id).apply {
            text = status.first
            setBackgroundColor(getColor(status.second))
        }
    }

    /**
     * Throws if the id is not in the currently inflated page, which is why callbacks check page
     * before looking up views.
     */
    private fun <T : View> view(id: Int): T = findViewById<T>(id)!!

    private fun text(id: Int, value: String) {
        view<TextView>(id).text = value
    }

    private fun onClick(id: Int, action: () -> Unit) = view<View>(id).setOnClickListener { action() }

    /**
     * A zero or negative time shows as "-". Any other time is printed to the second, with month
     * names from the Indonesian locale.
     */
    private fun time(epochMs: Long): String =
        if (epochMs > 0) SimpleDateFormat("dd MMM yyyy HH:mm:ss", indonesian).format(Date(epochMs)) else "-"

    /** Runs a network call off the main thread, then hands its result back to it. */
    private fun <T> background(work: () -> T, done: (T) -> Unit) {
        // Each call starts a new thread, and done runs on the main thread. The user may have
        // switched pages meanwhile, so callers check page before using views.
        Thread { val result = work(); runOnUiThread { done(result) } }.start()
    }

    private fun showHome(status: Pair<String, Int>) {
        val store = SecureStore(this)
        val recovery = RecoveryStateStore(this)
        // Matches on the color chosen by connectionStatus, so changing a color there changes which
        // title appears here.
        text(R.id.homeConnectionTitle, when (status.second) {
            R.color.lanletec_success -> "Terhubung ke ${store.merchantName().orEmpty()}"
            R.color.lanletec_danger -> "Perangkat dicabut"
            else -> "Belum terhubung ke server"
        })
        badge(R.id.homeStatusBadge, status)
        text(R.id.homeMerchant, "Merchant: ${store.merchantName() ?: "-"}")
        text(R.id.homeDevice, "Perangkat: ${store.deviceId() ?: "-"}")
        text(R.id.homeLastSync, "Sinkron terakhir: ${time(store.lastSync())}")
        text(R.id.statLastSync, time(store.lastSync()))
        text(R.id.statNotificationCount, store.notificationCount().toString())
        text(R.id.statProviderCount, store.activeProviderCount().toString())
        showAccess(R.id.homeNotificationStatus, R.id.homeNotificationButton, R.id.homeBatteryStatus, R.id.homeBatteryButton)
        // The first matching case wins: revocation with its reason, then a run of failed
        // heartbeats with the latest error, then the time of the last good heartbeat.
        text(R.id.homeBackgroundStatus, when {
            recovery.isRevoked() -> "Dicabut: ${recovery.revokedReason().orEmpty()}"
            recovery.heartbeatFailures() > 0 -> "Heartbeat gagal ${recovery.heartbeatFailures()}x: ${recovery.lastHeartbeatError().orEmpty()}"
            recovery.lastHeartbeatOk() > 0 -> "Heartbeat terakhir: ${time(recovery.lastHeartbeatOk())}"
            else -> "Belum ada heartbeat"
        })
        onClick(R.id.homeBackgroundButton) {
            // Only schedules recovery work tagged "manual". The status line is set by hand, and
            // the rest of the page is not redrawn until the next show.
            BridgeRecoveryScheduler.kick(this, "manual")
            text(R.id.homeBackgroundStatus, "Pemulihan dijadwalkan")
        }
    }

    /**
     * Shared by the home and settings pages, which pass their own view ids for the same two status
     * lines and buttons.
     */
    private fun showAccess(notificationStatus: Int, notificationButton: Int, batteryStatus: Int, batteryButton: Int) {
        text(notificationStatus, if (DeviceInfo.notificationAccess(this)) "Akses notifikasi aktif" else "Akses notifikasi belum diberikan")
        text(batteryStatus, if (DeviceInfo.batteryOptimizationIgnored(this)) "Optimasi baterai diabaikan" else "Optimasi baterai masih aktif")
        onClick(notificationButton) { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
        onClick(batteryButton) {
            // The request names this app through a "package:" URI, so the system prompt targets it
            // directly.
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:$packageName")))
        }
    }

    private fun showPairing() {
        val store = SecureStore(this)
        // Prefills the stored server, so pairing again only needs a new code.
        store.serverUrl()?.let { view<EditText>(R.id.serverInput).setText(it) }
        if (store.isPaired()) {
            pairingStatus("Terhubung", "Merchant: ${store.merchantName().orEmpty()}", true)
        } else {
            pairingStatus("Belum terhubung", "Masukkan alamat server dan kode pairing dari dashboard merchant.", null)
        }
        val button = view<Button>(R.id.pairButton)
        button.setOnClickListener {
            val server = view<EditText>(R.id.serverInput).text.toString()
            val code = view<EditText>(R.id.pairInput).text.toString()
            // The button is disabled while the call runs, so a second tap cannot start a parallel
            // pairing.
            button.isEnabled = false
            pairingStatus("Menghubungkan...", server, null)
            // The callback returns early when the user has left the pairing page, because the id
            // lookups in pairingStatus would throw on another layout. A later visit inflates a
            // fresh, enabled button.
            background({ BridgeApi.pair(this, server, code) }) { result ->
                if (page != R.layout.page_pairing) return@background
                button.isEnabled = true
                if (result.ok) {
                    // The merchant name is read back from SecureStore, which a successful pairing
                    // fills in.
                    pairingStatus("Terhubung", "Merchant: ${SecureStore(this).merchantName().orEmpty()}", true)
                    // show is not called here, so the header badge is refreshed on its own.
                    badge(R.id.headerStatusBadge, connectionStatus())
                } else {
                    // A failure without an error word shows the HTTP code instead, for example
                    // "HTTP_500".
                    pairingStatus("Pairing gagal", result.error ?: "HTTP_${result.code}", false)
                }
            }
        }
    }

    /**
     * An ok of true, false or null maps to the success, failure or waiting badge; null is used
     * while no result exists yet.
     */
    private fun pairingStatus(title: String, detail: String, ok: Boolean?) {
        text(R.id.pairingStatusTitle, title)
        text(R.id.pairingStatusDetail, detail)
        badge(R.id.pairingStatusBadge, when (ok) {
            true -> "Berhasil" to R.color.lanletec_success
            false -> "Gagal" to R.color.lanletec_danger
            null -> "Menunggu" to R.color.lanletec_warning
        })
    }

    private fun showTransactions() {
        val store = SecureStore(this)
        text(R.id.transactionNotificationCount, "Notifikasi hari ini: ${store.notificationCount()}")
        text(R.id.transactionLastPackage, "Package terakhir: ${store.lastNotificationPackage() ?: "-"}")
        val events = PaymentEventStore(this).recent()
        val amount = NumberFormat.getNumberInstance(indonesian)
        // Each row gives provider, amount and time, then a second line. A delivered event shows
        // "Terkirim" with the server's match status; a pending one shows "Menunggu" with its
        // attempt count and last error, e.g. "<provider> | Rp75.000 | <time>" then "Menunggu |
        // percobaan 0".
        fill(R.id.transactionList, R.id.transactionEmpty, events.map { event ->
            val state = if (event.isDelivered) {
                "Terkirim | ${event.matchStatus ?: "-"}"
            } else {
                "Menunggu | percobaan ${event.attemptCount}" + (event.lastError?.let { " | $it" } ?: "")
            }
            "${event.providerName} | Rp${amount.format(event.amount)} | ${time(event.occurredAt)}\n$state"
        })
        // Refresh just redraws the page, which re-reads the stores.
        onClick(R.id.transactionRefreshButton) { show(R.layout.page_transactions) }
    }

    private fun showLogs() {
        fill(R.id.logList, R.id.logEmpty, ActivityLogStore(this).entries().map { "${time(it.timestamp)} | ${it.title}\n${it.detail}" })
        onClick(R.id.logRefreshButton) { show(R.layout.page_logs) }
        onClick(R.id.logClearButton) {
            // Clearing first and then redrawing leaves the list empty and shows the empty marker.
            ActivityLogStore(this).clear()
            show(R.layout.page_logs)
        }
    }

    /**
     * Rows are appended to whatever the list already holds, so this relies on show having inflated
     * a fresh, empty list. The empty marker is visible only when rows is empty.
     */
    private fun fill(listId: Int, emptyId: Int, rows: List<String>) {
        val list = view<LinearLayout>(listId)
        rows.forEach { row -> list.addView(TextView(this).apply { text = row; setPadding(0, 12, 0, 12) }) }
        view<View>(emptyId).visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun showSettings() {
        val store = SecureStore(this)
        text(R.id.settingsServer, "Server: ${store.serverUrl() ?: "-"}")
        text(R.id.settingsMerchant, "Merchant: ${store.merchantName() ?: "-"}")
        text(R.id.settingsDeviceId, "ID perangkat: ${store.deviceId() ?: "-"}")
        text(R.id.settingsDeviceInfo, "${DeviceInfo.displayName()} | ${DeviceInfo.osVersion()}")
        text(R.id.settingsVersion, "Versi ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        showAccess(R.id.settingsNotificationStatus, R.id.settingsNotificationButton, R.id.settingsBatteryStatus, R.id.settingsBatteryButton)
        onClick(R.id.settingsAppButton) {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
        }
        onClick(R.id.settingsSyncButton) {
            // Sends a heartbeat and records its outcome, then flushes pending payments whether or
            // not the heartbeat succeeded. Only the heartbeat result is handed back for the
            // message.
            background({
                val recovery = RecoveryStateStore(this)
                val heartbeat = BridgeApi.heartbeat(this)
                if (heartbeat.ok) recovery.recordHeartbeatSuccess() else recovery.recordHeartbeatFailure(heartbeat.error)
                PaymentEventDelivery.flush(this)
                heartbeat
            }) { heartbeat ->
                val message = if (heartbeat.ok) {
                    "Sinkron berhasil | ${PaymentEventStore(this).pendingCount()} pembayaran menunggu"
                } else {
                    "Sinkron gagal: ${heartbeat.error}"
                }
                Toast.makeText(this, message, Toast.LENGTH_LONG).show()
                // The page is redrawn only if the user is still on settings, so the new sync time
                // and counts appear there.
                if (page == R.layout.page_settings) show(R.layout.page_settings)
            }
        }
        onClick(R.id.settingsDisconnectButton) {
            // Clearing credentials makes isPaired false, so the pairing page and the header both
            // fall back to "Belum terhubung". Revocation state is not touched here, so a revoked
            // device would still show "Dicabut".
            store.clearCredentials()
            show(R.layout.page_pairing)
        }
    }
}
