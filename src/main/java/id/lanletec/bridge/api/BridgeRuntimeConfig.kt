/*
 * Holds one compile-time string constant, the developer LAN URL setting.
 */
package id.lanletec.bridge.api

object BridgeRuntimeConfig {
    const val DEV_LAN_URL: String = ""
}
