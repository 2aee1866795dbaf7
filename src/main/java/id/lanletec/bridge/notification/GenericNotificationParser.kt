/*
 * Flags notification text as an incoming payment by keyword matching, without calling any provider
 * API. Both parsers join the snapshot text, lowercase it and collapse whitespace, reject it on any
 * outgoing marker, then count incoming markers to set a confidence score. parseKnown needs at
 * least one incoming marker and an amount from 1 to 2,000,000,000. parseDiscovery only needs an
 * amount and always uses the built-in keyword lists.
 */
package id.lanletec.bridge.notification

import id.lanletec.bridge.notification.adapters.AmountExtractor
import id.lanletec.bridge.notification.adapters.NotificationSnapshot
import id.lanletec.bridge.notification.adapters.ParsedProviderPayment
import id.lanletec.bridge.notification.adapters.ReferenceExtractor

/**
 * Offline detector transaksi dari teks notifikasi (tanpa API provider).
 */
object GenericNotificationParser {

    /**
     * When amount is null, confidence is 0 and there is nothing usable to report.
     */
    data class DiscoveryParse(
        val amount: Long?,
        val confidence: Int,
    )

    private val defaultIncoming = listOf(
        "dana masuk", "uang masuk", "transfer masuk", "transfer diterima", "diterima", "dikreditkan", "credited",
        "incoming transfer", "received", "saldo masuk", "payment received", "pembayaran diterima", "qris",
        "merchant payment",
    )

    private val defaultOutgoing = listOf(
        "dana keluar", "uang keluar", "transfer keluar", "transfer terkirim", "berhasil transfer", "berhasil bayar",
        "pembayaran berhasil", "payment sent", "debit notification", "didebit", "debet",
    )

    /**
     * Parse konservatif untuk whitelist dikenal: tolak jika kata keluar kuat atau tanpa sinyal masuk/QRIS.
     */
    fun parseKnown(
        snapshot: NotificationSnapshot,
        rules: RemoteProviderRegistry.RuleSet?,
    ): ParsedProviderPayment? {
        val blob = snapshot.joined()
        if (blob.isBlank()) return null
        val normalized = blob
            .lowercase()
            .replace("\\s+".toRegex(), " ")
            .trim()

        /**
         * An empty remote list is treated like a missing one, so the defaults still apply instead
         * of nothing matching.
         */
        val incoming = rules?.incomingSignals?.takeIf { it.isNotEmpty() } ?: defaultIncoming
        val outgoing = rules?.outgoingSignals?.takeIf { it.isNotEmpty() } ?: defaultOutgoing

        /**
         * The outgoing check runs first, so text that has both kinds of markers is rejected.
         */
        for (marker in outgoing) {
            if (normalized.contains(marker.lowercase())) return null
        }

        var inScore = 0
        for (marker in incoming) {
            if (normalized.contains(marker.lowercase())) inScore++
        }
        if (inScore <= 0) return null

        val amount = extractAmount(blob, rules?.amountPatterns ?: emptyList()) ?: return null
        if (amount <= 0L || amount > 2_000_000_000L) return null

        /**
         * With two or more matches the score is 82+2*6=94, and with one match it is 88. The outer
         * cap never lowers these values.
         */
        val confidence = (82 + inScore.coerceAtMost(2) * 6).coerceAtMost(94)
        return ParsedProviderPayment(
            amount = amount,
            confidence = confidence,
            referenceHint = ReferenceExtractor.extract(blob),
        )
    }

    /**
     * Discovery Mode: hanya butuh indikasi nominal; confidence naik kalau ada kata masuk.
     */
    fun parseDiscovery(snapshot: NotificationSnapshot): DiscoveryParse {
        val blob = snapshot.joined()
        if (blob.isBlank()) return DiscoveryParse(null, 0)
        val normalized = blob.lowercase().replace("\\s+".toRegex(), " ").trim()

        // Markers are compared as written, with no lowercasing, so these lists must stay
        // lowercase.
        for (marker in defaultOutgoing) {
            if (normalized.contains(marker)) return DiscoveryParse(null, 0)
        }

        val amount = AmountExtractor.firstAmount(blob)
        var inScore = 0
        for (marker in defaultIncoming) {
            if (normalized.contains(marker)) inScore++
        }

        if (amount == null) return DiscoveryParse(null, 0)
        // An amount with no incoming marker is still reported, at a low fixed confidence of 55.
        if (inScore <= 0) return DiscoveryParse(amount, 55)

        // One match gives 87, and two or more give 92.
        val confidence = (82 + inScore.coerceAtMost(2) * 5).coerceAtMost(92)
        return DiscoveryParse(amount, confidence)
    }

    private fun extractAmount(blob: String, patterns: List<String>): Long? {
        // At most twenty patterns are tried. Only the digits of group 1 are kept, so "1.500.000"
        // becomes 1500000. An invalid pattern, a missing group or a zero value moves on to the
        // next pattern.
        for (raw in patterns.take(20)) {
            try {
                val regex = Regex(raw, RegexOption.IGNORE_CASE)
                val groups = regex.find(blob)?.groupValues ?: continue
                val token = groups.getOrNull(1).orEmpty().filter { it.isDigit() }
                val value = token.toLongOrNull()
                if (value != null && value > 0L) return value
            } catch (e: Exception) {
                continue
            }
        }
        return AmountExtractor.firstAmount(blob)
    }
}
