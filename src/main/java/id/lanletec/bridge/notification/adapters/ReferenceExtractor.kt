/*
 * Finds a transaction reference in text and shortens long ones before returning them.
 */
package id.lanletec.bridge.notification.adapters

object ReferenceExtractor {
    private val patterns = listOf(
        Regex("""(?i:\b(?:ref(?:erence)?|trx|transaksi|transaction)\s*(?:id|no|number|#|:)?)\s*[:#-]?\s*([A-Z0-9-]{6,40})"""),
        Regex("""(?i:\b(?:rrn|stan))\s*[:#-]?\s*([A-Z0-9-]{6,40})"""),
    )

    fun extract(value: String): String? {
        // Patterns run in order and the first non-blank capture wins. Only the keyword ignores
        // case, so the capture takes just uppercase letters, digits and hyphens.
        patterns.forEach { pattern ->
            val candidate = pattern.find(value)?.groupValues?.getOrNull(1)
            if (!candidate.isNullOrBlank()) {
                return mask(candidate)
            }
        }
        return null
    }

    private fun mask(value: String): String {
        val trimmed = value.trim()
        // E.g. "ABCD123456789" becomes "ABCD...6789", while references of eight characters or
        // fewer stay whole.
        if (trimmed.length <= 8) return trimmed
        return "${trimmed.take(4)}...${trimmed.takeLast(4)}"
    }
}
