/*
 * Runs one recovery pass: if the bridge is not revoked and is paired, it flushes pending payment
 * event delivery, sends a heartbeat and records the outcome in the recovery state store. A
 * heartbeat that reports failure still ends the run as success, while a thrown exception records
 * its message and asks WorkManager to retry.
 */
package id.lanletec.bridge.worker

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import id.lanletec.bridge.api.BridgeApi
import id.lanletec.bridge.data.RecoveryStateStore
import id.lanletec.bridge.data.SecureStore
import id.lanletec.bridge.service.PaymentEventDelivery

class BridgeRecoveryWorker(
    appContext: Context,
    params: WorkerParameters,
) : Worker(appContext, params) {

    override fun doWork(): Result {
        val recoveryStore = RecoveryStateStore(applicationContext)
        // Revoked and unpaired states return success so WorkManager schedules no retry for a pass
        // that has nothing to do.
        if (recoveryStore.isRevoked()) {
            return Result.success()
        }

        if (!SecureStore(applicationContext).isPaired()) {
            return Result.success()
        }

        return try {
            // The flush runs before the heartbeat; an exception from either one skips the
            // heartbeat result handling and is handled by the catch below.
            PaymentEventDelivery.flush(applicationContext)
            val heartbeat = BridgeApi.heartbeat(applicationContext)
            if (heartbeat.ok) {
                recoveryStore.recordHeartbeatSuccess()
                Result.success()
            } else {
                recoveryStore.recordHeartbeatFailure(heartbeat.error)
                // A failed heartbeat is recorded but not retried by this run.
                Result.success()
            }
        } catch (exception: Exception) {
            recoveryStore.recordHeartbeatFailure(exception.message)
            Result.retry()
        }
    }

    companion object {
        private const val TAG = "LanletecPayRecovery"
    }
}
