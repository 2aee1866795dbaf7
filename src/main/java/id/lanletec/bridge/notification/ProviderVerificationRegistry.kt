/*
 * Holds a fixed catalogue of payment provider records, keyed by upper-case code, and answers
 * status questions either by provider code or by app package name. Code lookups trim and
 * upper-case their input, and unknown codes count as DISCOVERY. Package lookups consider only
 * VERIFIED records, so a package resolves to VERIFIED or DISCOVERY and never BETA. The map is
 * built once and never changed, and the listing functions sort by code to give a stable order.
 */
package id.lanletec.bridge.notification

object ProviderVerificationRegistry {
    /**
     * DISCOVERY also serves as the fallback status for any code that has no record.
     */
    enum class Status {
        VERIFIED,
        BETA,
        DISCOVERY
    }

    /**
     * Package matching reads verifiedPackages only when status is VERIFIED, so BETA and DISCOVERY
     * records leave it as the empty default.
     */
    data class Verification(
        val code: String,
        val displayName: String,
        val status: Status,
        val verifiedPackages: Set<String> = emptySet(),
        val verifiedOn: String? = null,
        val note: String? = null
    )

    /**
     * associateBy keeps the last record for a repeated code, and every code here is already
     * upper-case so that get's normalisation can find it.
     */
    private val records = listOf(
        Verification(
            code = "CIMB",
            displayName = "CIMB Niaga Merchant",
            status = Status.VERIFIED,
            verifiedPackages = setOf("com.cimbedc"),
            verifiedOn = "2026-09-15",
            note = "Real incoming payment verified. Rp100 detected as Rp100 with confidence 90."
        ),
        Verification(
            code = "DANA",
            displayName = "DANA",
            status = Status.VERIFIED,
            verifiedPackages = setOf("id.dana"),
            verifiedOn = "2026-09-15",
            note = "Real incoming payment verified. Rp100 detected as Rp100 with confidence 90."
        ),
        Verification("BCA", "BCA / myBCA", Status.BETA),
        Verification("BRI", "BRI / BRImo", Status.BETA),
        Verification(
            code = "MANDIRI",
            displayName = "Mandiri / Livin' Merchant",
            status = Status.VERIFIED,
            verifiedPackages = setOf("id.bmri.livinmerchant"),
            verifiedOn = "2026-09-18",
            note = "Real incoming merchant payment verified. Rp10 detected as Rp10 with confidence 90."
        ),
        Verification("BNI", "BNI / wondr", Status.BETA),
        Verification("BSI", "Bank Syariah Indonesia / BYOND", Status.BETA),
        Verification("JAGO", "Bank Jago", Status.BETA),
        Verification("BLU", "blu by BCA Digital", Status.BETA),
        Verification("JENIUS", "Jenius", Status.BETA),
        Verification(
            code = "GOPAY",
            displayName = "GoPay Merchant",
            status = Status.VERIFIED,
            verifiedPackages = setOf("com.gojek.gopaymerchant"),
            verifiedOn = "2026-09-18",
            note = "Real incoming merchant payment verified. Rp10 detected as Rp10 with confidence 90."
        ),
        Verification("OVO", "OVO", Status.BETA),
        Verification(
            code = "SHOPEEPAY",
            displayName = "ShopeePay Merchant",
            status = Status.VERIFIED,
            verifiedPackages = setOf("com.shopeepay.merchant.id"),
            verifiedOn = "2026-09-18",
            note = "Real incoming merchant payment verified. Rp10 detected as Rp10 with confidence 90."
        ),
        Verification("LINKAJA", "LinkAja", Status.BETA),
        Verification("BTN", "Bank BTN", Status.DISCOVERY),
        Verification("PERMATA", "PermataBank", Status.DISCOVERY),
        Verification("OCBC", "OCBC Indonesia", Status.DISCOVERY),
        Verification("DANAMON", "Bank Danamon", Status.DISCOVERY),
        Verification("MAYBANK", "Maybank Indonesia", Status.DISCOVERY),
        Verification("MEGA", "Bank Mega", Status.DISCOVERY),
        Verification("PANIN", "PaninBank", Status.DISCOVERY),
        Verification("SEABANK", "SeaBank", Status.DISCOVERY),
        Verification("NEO", "Bank Neo Commerce", Status.DISCOVERY),
        Verification("ALLO", "Allo Bank", Status.DISCOVERY),
        Verification("SAQU", "Bank Saqu", Status.DISCOVERY),
        Verification("SUPERBANK", "Superbank", Status.DISCOVERY)
    ).associateBy { it.code }

    /**
     * For example, " dana " becomes "DANA" and matches; a code with no record returns null.
     */
    fun get(code: String): Verification? = records[code.trim().uppercase()]

    /**
     * A listed DISCOVERY record and an absent code both give DISCOVERY here, so only get can tell
     * them apart.
     */
    fun status(code: String): Status = get(code)?.status ?: Status.DISCOVERY

    fun isVerified(code: String): Boolean = status(code) == Status.VERIFIED

    fun verifiedProviders(): List<Verification> =
        records.values.filter { it.status == Status.VERIFIED }.sortedBy { it.code }

    /**
     * Values are scanned in list order, so if two VERIFIED records shared a package, the earlier
     * record's code would be returned.
     */
    fun verifiedCodeForPackage(packageName: String): String? {
        val normalizedPackage = packageName.trim().lowercase()
        return records.values.firstOrNull { verification ->
            verification.status == Status.VERIFIED &&
                verification.verifiedPackages.any { it.equals(normalizedPackage, ignoreCase = true) }
        }?.code
    }

    /**
     * Includes every tier, sorted by code rather than by list order.
     */
    fun all(): List<Verification> = records.values.sortedBy { it.code }

    /**
     * The elvis return yields DISCOVERY when no verified record claims the package; otherwise the
     * matched code is looked up again and gives VERIFIED.
     */
    fun statusForPackage(packageName: String): Status =
        status(verifiedCodeForPackage(packageName) ?: return Status.DISCOVERY)
}
