/*
 * Stores basic device status in its own shared-preferences file: a revoked flag with its reason
 * and time, heartbeat outcomes with a count of consecutive failures, and delivery outcomes. Each
 * record or mark method writes its keys in one editor batch that is applied together. A successful
 * outcome clears the matching error text. Getters return 0, false or null when nothing has been
 * recorded.
 */
package id.lanletec.bridge.data

import android.content.Context

/**
 * Menyimpan status teknis dasar perangkat: status pencabutan, heartbeat, dan pengiriman.
 */
class RecoveryStateStore(context: Context) {
    private val prefs = context.getSharedPreferences("lanletec_bridge_recovery", Context.MODE_PRIVATE)

    fun isRevoked(): Boolean = prefs.getBoolean(KEY_REVOKED, false)

    fun revokedReason(): String? = prefs.getString(KEY_REVOKED_REASON, null)

    fun revokedAt(): Long = prefs.getLong(KEY_REVOKED_AT, 0)

    /**
     * The reason is cut to 180 characters; calling this again overwrites both the reason and the
     * time.
     */
    fun markRevoked(reason: String) {
        prefs.edit()
            .putBoolean(KEY_REVOKED, true)
            .putString(KEY_REVOKED_REASON, reason.take(180))
            .putLong(KEY_REVOKED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * After this call, isRevoked returns false, revokedReason returns null and revokedAt returns
     * 0.
     */
    fun clearRevoked() {
        prefs.edit()
            .remove(KEY_REVOKED)
            .remove(KEY_REVOKED_REASON)
            .remove(KEY_REVOKED_AT)
            .apply()
    }

    fun recordHeartbeatSuccess() {
        prefs.edit()
            .putLong(KEY_LAST_HEARTBEAT_OK, System.currentTimeMillis())
            .putInt(KEY_HEARTBEAT_FAILURES, 0)
            .remove(KEY_LAST_HEARTBEAT_ERROR)
            .apply()
    }

    fun recordHeartbeatFailure(error: String?) {
        // This counts failures since the last success; for example, two failures, then a success,
        // then one failure leaves 1.
        val failures = prefs.getInt(KEY_HEARTBEAT_FAILURES, 0) + 1
        prefs.edit()
            .putInt(KEY_HEARTBEAT_FAILURES, failures)
            .putLong(KEY_LAST_HEARTBEAT_FAIL, System.currentTimeMillis())
            .putString(KEY_LAST_HEARTBEAT_ERROR, error?.take(180) ?: "UNKNOWN")
            .apply()
    }

    /**
     * Delivery keeps no failure counter, and a success removes only the error text; the last
     * failure timestamp stays stored.
     */
    fun recordDeliverySuccess() {
        prefs.edit()
            .putLong(KEY_LAST_DELIVERY_OK, System.currentTimeMillis())
            .remove(KEY_LAST_DELIVERY_ERROR)
            .apply()
    }

    fun recordDeliveryFailure(error: String?) {
        prefs.edit()
            .putLong(KEY_LAST_DELIVERY_FAIL, System.currentTimeMillis())
            .putString(KEY_LAST_DELIVERY_ERROR, error?.take(180) ?: "UNKNOWN")
            .apply()
    }

    fun lastHeartbeatOk(): Long = prefs.getLong(KEY_LAST_HEARTBEAT_OK, 0)

    fun heartbeatFailures(): Int = prefs.getInt(KEY_HEARTBEAT_FAILURES, 0)

    fun lastHeartbeatError(): String? = prefs.getString(KEY_LAST_HEARTBEAT_ERROR, null)

    companion object {
        private const val KEY_REVOKED = "device_revoked"
        private const val KEY_REVOKED_REASON = "device_revoked_reason"
        private const val KEY_REVOKED_AT = "device_revoked_at"
        private const val KEY_LAST_HEARTBEAT_OK = "last_heartbeat_ok"
        private const val KEY_LAST_HEARTBEAT_FAIL = "last_heartbeat_fail"
        private const val KEY_HEARTBEAT_FAILURES = "heartbeat_failures"
        private const val KEY_LAST_DELIVERY_OK = "last_delivery_ok"
        private const val KEY_LAST_DELIVERY_FAIL = "last_delivery_fail"
        private const val KEY_LAST_HEARTBEAT_ERROR = "last_heartbeat_error"
        private const val KEY_LAST_DELIVERY_ERROR = "last_delivery_error"
    }
}
