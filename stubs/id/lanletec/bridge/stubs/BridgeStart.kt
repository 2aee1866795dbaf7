// Starts the app under Robolectric, its host here, against the backend stand-in, and acts as a
// user would; not part of the default test run (README: start the app). System properties:
// bridge.merchant, bridge.code, bridge.amounts (comma-separated), bridge.verify (a provider code,
// blank for none) and bridge.notifications ("package|title|text" entries separated by ";", where
// {challenge} stands for the open verification's challenge amount).
package id.lanletec.bridge.stubs

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import id.lanletec.bridge.MainActivity
import id.lanletec.bridge.R
import id.lanletec.bridge.data.PaymentEventStore
import id.lanletec.bridge.data.ProviderDiscoveryEventStore
import id.lanletec.bridge.service.LanletecNotificationListener
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class BridgeStart {
    private val context = RuntimeEnvironment.getApplication()

    private fun property(name: String, default: String) = System.getProperty("bridge.$name")?.takeIf { it.isNotBlank() } ?: default

    @Test
    fun start() {
        BridgeHost.start(context)
        val backend = BackendStandIn(
            merchantName = property("merchant", "Toko Contoh"),
            pairingCodes = listOf(property("code", "AB-12-CD")),
            expectedAmounts = property("amounts", "50000").split(',').mapNotNull { it.trim().toLongOrNull() },
        ).start()
        val challenge = System.getProperty("bridge.verify", "SEABANK").takeIf { it.isNotBlank() }?.let(backend::openVerification)
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            activity.findViewById<EditText>(R.id.serverInput)!!.setText(backend.url)
            activity.findViewById<EditText>(R.id.pairInput)!!.setText(property("code", "AB-12-CD"))
            activity.findViewById<View>(R.id.pairButton)!!.performClick()
            BridgeHost.await { activity.findViewById<TextView>(R.id.pairingStatusTitle)!!.text != "Menghubungkan..." }
            println("[start] pairing: ${activity.findViewById<TextView>(R.id.pairingStatusDetail)!!.text}")

            val listenerComponent = ComponentName(context, LanletecNotificationListener::class.java)
            Settings.Secure.putString(context.contentResolver, "enabled_notification_listeners", listenerComponent.flattenToString())
            val listenerController = Robolectric.buildService(LanletecNotificationListener::class.java).create()
            // Called by hand because nothing here binds the listener; on a device the system binds
            // an enabled listener and calls onListenerConnected itself.
            listenerController.get().onListenerConnected()
            property("notifications", "id.dana|DANA|Dana masuk Rp 50.000;id.seabank.app|SeaBank|Saldo bertambah nominal 80.000;id.seabank.baru|SeaBank|Pembayaran QRIS Rp {challenge}")
                .split(';').filter { it.isNotBlank() }.forEachIndexed { index, entry ->
                    val (packageName, title, text) = (entry.split('|', limit = 3) + listOf("", "")).take(3)
                    val body = text.replace("{challenge}", challenge?.toString() ?: "")
                    println("[start] notification from $packageName: $title | $body")
                    listenerController.get().onNotificationPosted(
                        BridgeHost.notification(context, packageName.trim(), title, body, System.currentTimeMillis(), index + 1),
                    )
                }

            // The app sends BOOT_COMPLETED to itself; on a device this broadcast is protected and
            // only the system sends it, after boot.
            context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
            BridgeHost.await(2_000) { false }
            val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
            listOf("basunipay-bridge-recovery-periodic", "basunipay-bridge-recovery-immediate").forEach { name ->
                WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().filter { !it.state.isFinished }.forEach { work ->
                    println("[start] running work $name (${work.state})")
                    // The test driver marks the constraints as met, and for the periodic work also
                    // its interval, where a device's WorkManager would wait for them.
                    driver.setAllConstraintsMet(work.id)
                    if (name.endsWith("periodic")) driver.setPeriodDelayMet(work.id)
                }
            }
            val delivered = BridgeHost.await(30_000) {
                PaymentEventStore(context).pendingCount() == 0 && ProviderDiscoveryEventStore(context).pendingCount() == 0
            }
            println("[start] deliveries done: $delivered")

            val pages = listOf(R.id.navHome to "home", R.id.navTransactions to "transactions", R.id.navPairing to "pairing", R.id.navLogs to "logs", R.id.navSettings to "settings")
            for ((button, name) in pages) {
                activity.findViewById<View>(button)!!.performClick()
                BridgeHost.await(200) { false }
                val root = activity.window.decorView
                println("[start] ===== page $name =====")
                printTexts(activity.findViewById(R.id.contentFrame)!!)
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val file = File("target/bridge-$name.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("[start] picture: ${file.path}")
            }
            listenerController.destroy()
        } finally {
            backend.stop()
        }
    }

    private fun printTexts(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text.toString().replace("\n", "\n  "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
