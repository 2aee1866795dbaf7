/*
 * Result of parsing a payment notification: an amount, a confidence score and an optional
 * reference.
 */
package id.lanletec.bridge.notification.adapters

data class ParsedProviderPayment(
    val amount: Long,
    val confidence: Int,
    val referenceHint: String? = null,
)
