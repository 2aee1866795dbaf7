/*
 * Builds short device descriptors from Build fields and checks two system settings the bridge
 * relies on: whether this app is an enabled notification listener and whether it is exempt from
 * battery optimization.
 */
package id.lanletec.bridge.util

import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.provider.Settings
import android.os.Build
import id.lanletec.bridge.BuildConfig

object DeviceInfo {
    fun manufacturer(): String = Build.MANUFACTURER.orEmpty().take(100)

    fun model(): String = Build.MODEL.orEmpty().take(120)

    fun osVersion(): String = "Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})"

    fun appVersion(): String = BuildConfig.VERSION_NAME

    fun displayName(): String {
        return listOf(manufacturer(), model())
            .filter { it.isNotBlank() }
            .joinToString(" ")
            .ifBlank { "Android Bridge" }
            .take(100)
    }

    fun notificationAccess(context: Context): Boolean {
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            "enabled_notification_listeners",
        ) ?: return false

        // The setting is a colon-separated list of flattened component names; matching only on
        // package name means any listener component of this app counts.
        return enabled.split(':').any { component ->
            ComponentName.unflattenFromString(component)?.packageName == context.packageName
        }
    }

    fun batteryOptimizationIgnored(context: Context): Boolean {
        return try {
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            powerManager.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Exception) {
            false
        }
    }
}
