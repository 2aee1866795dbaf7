/*
 * Runs the networked parts end to end under Robolectric, against a BackendStandIn that accepts one
 * pairing code and expects one payment amount. It covers pairing, heartbeats and their
 * verification challenge, and payment delivery with matching, retry and revocation. It also covers
 * notification detection through the remote registry or discovery, and boot-time recovery through
 * WorkManager. Most tests pair first, then queue payments or post notifications and call the flush
 * entry points directly, so results can be read from the stores right away.
 */
package id.lanletec.bridge.service

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import id.lanletec.bridge.api.BridgeApi
import id.lanletec.bridge.data.ActivityLogStore
import id.lanletec.bridge.data.PaymentEventStore
import id.lanletec.bridge.data.RecoveryStateStore
import id.lanletec.bridge.data.SecureStore
import id.lanletec.bridge.testCandidate
import id.lanletec.bridge.notification.ProviderRegistry
import id.lanletec.bridge.stubs.BackendStandIn
import id.lanletec.bridge.stubs.BridgeHost
import id.lanletec.bridge.worker.BridgeRecoveryWorker
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSigningInfo

@RunWith(RobolectricTestRunner::class)
class NetworkJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    private val backend = BackendStandIn(pairingCodes = listOf("AB-12-CD"), expectedAmounts = listOf(50_000L)).start()
    /**
     * Each access builds a new store object, so no instance is held across the calls under test.
     */
    private val secureStore get() = SecureStore(context)
    private val recovery get() = RecoveryStateStore(context)
    private val events get() = PaymentEventStore(context)

    @Before
    fun setUp() = BridgeHost.start(context)

    @After
    fun tearDown() = backend.stop()

    /**
     * The lower-case "ab-12-cd" must pair with the backend's "AB-12-CD".
     */
    private fun pair() = assertTrue(BridgeApi.pair(context, backend.url, "ab-12-cd").ok)

    /**
     * Each post creates a new listener service and hands it a notification built for the given
     * package.
     */
    private fun post(packageName: String, text: String, id: Int = 1) =
        Robolectric.buildService(LanletecNotificationListener::class.java).create().get()
            .onNotificationPosted(BridgeHost.notification(context, packageName, "Notifikasi", text, System.currentTimeMillis(), id))

    private fun queue(id: String, amount: Long) = events.enqueue(testCandidate(id, amount))

    @Test
    fun pairingStoresTheConnectionClearsRevocationAndSyncsTheRegistry() {
        // Marking the device revoked before pairing checks that a successful pair clears it. The
        // last check shows that pairing also synced a registry that maps the given package to its
        // provider code.
        recovery.markRevoked("DEVICE_REVOKED")
        pair()
        assertTrue(secureStore.isPaired())
        assertEquals(backend.url, secureStore.serverUrl())
        assertEquals("Toko Contoh", secureStore.merchantName())
        assertFalse(recovery.isRevoked())
        assertEquals("SEABANK", ProviderRegistry.fromPackage(context, "id.seabank.app")?.code)
    }

    @Test
    fun unknownOrUsedPairingCodeStoresNothing() {
        // A refused code stores neither the pairing nor the server address.
        val unknown = BridgeApi.pair(context, backend.url, "zz-99")
        assertEquals("PAIRING_CODE_INVALID", unknown.error)
        assertFalse(secureStore.isPaired())
        assertNull(secureStore.serverUrl())
        pair()
        secureStore.clearCredentials()
        // Once the code has been used, it is refused as invalid even in another spelling, and no
        // device id is stored.
        assertEquals("PAIRING_CODE_INVALID", BridgeApi.pair(context, backend.url, "AB12CD").error)
        assertNull(secureStore.deviceId())
    }

    @Test
    fun heartbeatSetsLastSyncAndFollowsTheServersChallenge() {
        pair()
        assertTrue(BridgeApi.heartbeat(context).ok)
        assertTrue(secureStore.lastSync() > 0)
        // The challenge amount opened on the backend reaches the device only through the next
        // heartbeat. Closing it clears the stored context on the heartbeat after that.
        val challenge = backend.openVerification("seabank")
        BridgeApi.heartbeat(context)
        assertEquals(challenge, secureStore.activeProviderVerification()?.challengeAmount)
        assertEquals("SEABANK", secureStore.activeProviderVerification()?.providerCode)
        backend.closeVerification()
        BridgeApi.heartbeat(context)
        assertNull(secureStore.activeProviderVerification())
    }

    @Test
    fun meAnswersTheDeviceRecord() {
        pair()
        BridgeApi.heartbeat(context)
        // The test expects the heartbeat just sent to appear in the device record, with its
        // pending_events field.
        val me = BridgeApi.me(context).json!!
        assertEquals(secureStore.deviceId(), me.getString("device_id"))
        assertEquals("Toko Contoh", me.getJSONObject("merchant").getString("name"))
        assertTrue(me.getJSONObject("last_heartbeat").has("pending_events"))
    }

    @Test
    fun deliveryStoresMatchedAndUnmatchedResults() {
        pair()
        // 50_000 is the backend's expected amount and matches. 12_345 does not match but is still
        // accepted with a server event id. Both leave the queue, and only the match is logged
        // under "payment".
        queue("a", 50_000)
        queue("b", 12_345)
        PaymentEventDelivery.flush(context)
        val byId = events.recent().associateBy { it.eventId }
        assertEquals("matched", byId.getValue("a").matchStatus)
        assertNotNull(byId.getValue("a").matchedPaymentId)
        assertEquals("unmatched", byId.getValue("b").matchStatus)
        assertNotNull(byId.getValue("b").serverEventId)
        assertEquals(0, events.pendingCount())
        assertEquals(listOf("Pembayaran dikirim dan cocok"), ActivityLogStore(context).entriesByType("payment").map { it.title })
    }

    @Test
    fun unreachableServerLeavesTheEventForRetry() {
        pair()
        // The backend is stopped after pairing, so the flush cannot connect. The event stays
        // queued with one attempt, an error and the ten-second first retry delay.
        backend.stop()
        queue("a", 50_000)
        val before = System.currentTimeMillis()
        PaymentEventDelivery.flush(context)
        val event = events.recent().single()
        assertFalse(event.isDelivered)
        assertEquals(1, event.attemptCount)
        assertNotNull(event.lastError)
        assertTrue(event.nextAttemptAt - before in 10_000L..11_000L)
    }

    @Test
    fun revokedDeviceIsMarkedAndSendsNothingMore() {
        pair()
        backend.revoke(secureStore.deviceId()!!)
        queue("a", 50_000)
        PaymentEventDelivery.flush(context)
        assertTrue(recovery.isRevoked())
        assertEquals("DEVICE_REVOKED", recovery.revokedReason())
        val revokedAt = recovery.revokedAt()
        // The short sleep means a second revocation would give a different revokedAt. It stays the
        // same, and the attempt count stays 0, so neither flush counted as a delivery attempt and
        // the second did not mark the device again.
        Thread.sleep(5)
        PaymentEventDelivery.flush(context)
        assertEquals(revokedAt, recovery.revokedAt())
        assertEquals(0, events.recent().single().attemptCount)
    }

    @Test
    fun packageOnlyTheRemoteRegistryNamesIsDetectedWithItsRules() {
        pair()
        // Wording with "nominal" and no currency marker is still parsed, through the rules that
        // the pairing sync brought for this package.
        post("id.seabank.app", "Saldo bertambah nominal 80.000")
        val event = events.recent().single()
        assertEquals("SEABANK", event.provider)
        assertEquals(80_000L, event.amount)
    }

    @Test
    fun driftCandidateBecomesADeliveredPayment() {
        pair()
        val signer = Signature("DANA-signing-certificate".toByteArray())
        // Installs an unknown package signed with a given certificate. After discovery delivery,
        // the test expects the notification to be taken as an existing provider's payment, matched
        // and logged as a provider change.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "id.dana.lite"
            signingInfo = SigningInfo().also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(arrayOf(signer)) }
        })
        post("id.dana.lite", "Dana masuk Rp 50.000")
        ProviderDiscoveryDelivery.flush(context)
        val event = events.recent().single()
        assertEquals("DANA", event.provider)
        assertEquals("matched", event.matchStatus)
        assertEquals("Perubahan provider terdeteksi", ActivityLogStore(context).entriesByType("payment").last().title)
    }

    @Test
    fun challengeAmountFromAnUnknownPackagePassesVerification() {
        pair()
        val challenge = backend.openVerification("SEABANK")
        BridgeApi.heartbeat(context)
        // Posting the challenge amount from a package no registry knows lets discovery pass
        // verification. A forced registry sync afterwards maps that package to the challenged
        // provider.
        post("id.seabank.baru", "Pembayaran QRIS Rp $challenge")
        ProviderDiscoveryDelivery.flush(context)
        assertEquals("Verifikasi provider berhasil", ActivityLogStore(context).entriesByType("system").first().title)
        BridgeApi.syncProviderRegistry(context, force = true)
        assertEquals("SEABANK", ProviderRegistry.fromPackage(context, "id.seabank.baru")?.code)
    }

    @Test
    fun bootSchedulesRecoveryWorkThatFlushesAndHeartbeats() {
        pair()
        queue("a", 50_000)
        // The boot broadcast is expected to enqueue both a periodic and an immediate unique work.
        // Marking the immediate one's constraints met runs it in the test WorkManager, which
        // flushes the queued payment and records a heartbeat.
        BridgeRecoveryReceiver().onReceive(context, Intent(Intent.ACTION_BOOT_COMPLETED))
        val workManager = WorkManager.getInstance(context)
        assertEquals(1, workManager.getWorkInfosForUniqueWork("basunipay-bridge-recovery-periodic").get().size)
        val immediate = workManager.getWorkInfosForUniqueWork("basunipay-bridge-recovery-immediate").get().single()
        assertEquals(WorkInfo.State.ENQUEUED, immediate.state)
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(immediate.id)
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(immediate.id).get()!!.state)
        assertTrue(events.recent().single().isDelivered)
        assertTrue(recovery.lastHeartbeatOk() > 0)
    }

    @Test
    fun recoveryWorkDoesNothingWhenUnpairedOrRevoked() {
        queue("a", 50_000)
        // Builds a new worker from the test builder for each run.
        val worker = { TestWorkerBuilder.from(context, BridgeRecoveryWorker::class.java, Executors.newSingleThreadExecutor()).build() }
        // When unpaired, and later when revoked, the worker still reports success. It sends no
        // heartbeat and leaves the payment queued.
        assertTrue(worker().doWork() is androidx.work.ListenableWorker.Result.Success)
        pair()
        recovery.markRevoked("DEVICE_REVOKED")
        assertTrue(worker().doWork() is androidx.work.ListenableWorker.Result.Success)
        assertEquals(0L, recovery.lastHeartbeatOk())
        assertEquals(1, events.pendingCount())
    }
}
