// The host's part that Android itself does for the app and Robolectric leaves out: the device's
// keystore (the stand-in beside this file) and WorkManager's start-up, as its startup provider
// would run it. Used by the tests and by BridgeStart.
package id.lanletec.bridge.stubs

import android.app.Notification
import android.content.Context
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import org.robolectric.Shadows.shadowOf

object BridgeHost {
    fun start(context: Context) {
        AndroidKeyStoreStandIn.install()
        // Unlike WorkManager's own start-up, work runs on the calling thread and waits for the
        // test driver to meet constraints and delays.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context,
            Configuration.Builder().setMinimumLoggingLevel(Log.INFO).setExecutor(SynchronousExecutor()).build(),
        )
    }

    /** A notification of another app as Android hands it to a notification listener. */
    fun notification(context: Context, packageName: String, title: String, text: String, postTime: Long, id: Int = 1): StatusBarNotification {
        val notification = Notification.Builder(context, "payments")
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title)
            .setContentText(text)
            .build()
        return StatusBarNotification(packageName, packageName, id, null, 10_000 + id, 0, notification, Process.myUserHandle(), null, postTime)
    }

    /** Runs the main looper, as Android would, until the condition holds or the time is up. */
    fun await(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(25)
        }
        return condition()
    }
}
