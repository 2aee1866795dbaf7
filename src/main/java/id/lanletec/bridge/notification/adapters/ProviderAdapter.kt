/*
 * Contract for a provider parser found by package name, turning a snapshot into a payment or null.
 */
package id.lanletec.bridge.notification.adapters

interface ProviderAdapter {
    val code: String
    val displayName: String
    val packages: Set<String>

    fun parse(snapshot: NotificationSnapshot): ParsedProviderPayment?
}
