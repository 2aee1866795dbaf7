/*
 * Reads a notification's joined text as an incoming payment using keyword rules. The text is
 * lowercased and its whitespace collapsed. It is rejected if any outgoing signal appears or if no
 * incoming signal appears. Only then does the code look for an amount and a reference hint.
 */
package id.lanletec.bridge.notification.adapters

import java.util.Locale

class RuleBasedAdapter(
    override val code: String,
    override val displayName: String,
    override val packages: Set<String>,
    private val incomingSignals: Set<String>,
    private val outgoingSignals: Set<String>,
    private val extraPositiveSignals: Set<String> = emptySet()
) : ProviderAdapter {

    override fun parse(snapshot: NotificationSnapshot): ParsedProviderPayment? {
        val source = snapshot.joined()
        if (source.isBlank()) return null
        val normalized = normalize(source)

        // Outgoing signals are checked first and act as a veto, so text that holds both an
        // outgoing and an incoming signal still gives null.
        if (outgoingSignals.any { normalized.contains(it) }) return null

        val incomingHits = incomingSignals.count { normalized.contains(it) }
        val extraHits = extraPositiveSignals.count { normalized.contains(it) }
        if (incomingHits == 0) return null

        // The amount and the reference are read from the raw source, not the normalized text, so
        // the extractors see the original casing and spacing.
        val amount = AmountExtractor.firstAmount(source) ?: return null
        if (amount <= 0L || amount > 2_000_000_000L) return null

        // Base score plus bonuses for matched signals, capped below certainty.
        val confidence = (78 + incomingHits.coerceAtMost(2) * 7 + extraHits.coerceAtMost(1) * 5)
            .coerceAtMost(97)

        // For example, one incoming hit and no extra hit give 78 + 7 = 85. Three incoming hits and
        // two extra hits are capped at 2 and 1, giving 78 + 14 + 5 = 97.
        return ParsedProviderPayment(
            amount = amount,
            confidence = confidence,
            referenceHint = ReferenceExtractor.extract(source)
        )
    }

    private fun normalize(value: String): String =
        value.lowercase(Locale.ROOT)
            .replace(Regex("\\s+"), " ")
            .trim()
}
