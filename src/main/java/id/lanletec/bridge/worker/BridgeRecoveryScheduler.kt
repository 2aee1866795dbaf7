/*
 * Enqueues the recovery worker through WorkManager, both as a unique 15-minute periodic job and as
 * a unique one-off run, each needing a connected network, and asks the system to rebind the
 * notification listener. The fixed unique names mean repeated calls do not stack duplicate jobs.
 */
package id.lanletec.bridge.worker

import android.content.ComponentName
import android.content.Context
import android.service.notification.NotificationListenerService
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import id.lanletec.bridge.service.LanletecNotificationListener
import java.util.concurrent.TimeUnit

object BridgeRecoveryScheduler {
    private const val UNIQUE_PERIODIC = "basunipay-bridge-recovery-periodic"
    private const val UNIQUE_IMMEDIATE = "basunipay-bridge-recovery-immediate"

    fun ensurePeriodic(context: Context) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = PeriodicWorkRequestBuilder<BridgeRecoveryWorker>(
            15,
            TimeUnit.MINUTES,
        )
            .setConstraints(constraints)
            .setInputData(workDataOf("reason" to "periodic"))
            .build()

        // UPDATE keeps an existing periodic job under this name and applies the new spec to it, so
        // calling this on every start does not reset or duplicate the schedule.
        WorkManager.getInstance(context.applicationContext).enqueueUniquePeriodicWork(
            UNIQUE_PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    fun kick(context: Context, reason: String) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        val request = OneTimeWorkRequestBuilder<BridgeRecoveryWorker>()
            .setConstraints(constraints)
            .setInputData(workDataOf("reason" to reason.take(80)))
            .build()

        // KEEP drops this request, reason included, while an earlier one-off run under the same
        // name is still unfinished.
        WorkManager.getInstance(context.applicationContext).enqueueUniqueWork(
            UNIQUE_IMMEDIATE,
            ExistingWorkPolicy.KEEP,
            request,
        )
    }

    fun requestListenerRebind(context: Context) {
        try {
            NotificationListenerService.requestRebind(
                ComponentName(context, LanletecNotificationListener::class.java),
            )
        } catch (_: Exception) {
            // Rebind is best effort; failures are ignored.
        }
    }
}
