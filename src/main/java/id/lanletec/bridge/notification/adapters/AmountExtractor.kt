/*
 * Finds the first Rp- or IDR-tagged number in text and returns its digits as a Long, or null if
 * there is none or it overflows Long.
 */
package id.lanletec.bridge.notification.adapters

object AmountExtractor {
    private val amountRegex = Regex("""(?i)\b(?:rp|idr)\s*[:.]?\s*([0-9][0-9\s.,]{0,24})""")

    fun firstAmount(value: String): Long? {
        val raw = amountRegex.find(value)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        if (raw.isBlank()) return null
        // E.g. "15.000,00" drops ",00", then its separators, giving 15000.
        val cleaned = raw
            .replace(Regex("""([,.])00\b"""), "")
            .filter { it.isDigit() }
        return cleaned.toLongOrNull()
    }
}
