/*
 * Builds a fixed registry of fourteen rule-based adapters, nine banks and five wallets, from
 * shared keyword sets, then indexes it by provider code and by package name. Keyword sets are
 * combined per provider: banks start from the bank incoming set and wallets from a larger
 * superset. Every entry shares the same outgoing and QRIS sets. Lookups normalise their input, so
 * callers can pass codes and package names in any case and with surrounding whitespace.
 */
package id.lanletec.bridge.notification.adapters

object ProviderAdapters {
    /**
     * Incoming-money phrases, in Indonesian and English, shared by every provider; some banks add
     * their own phrases on top through set union.
     */
    private val bankIncoming = setOf(
        "dana masuk",
        "uang masuk",
        "transfer masuk",
        "transfer diterima",
        "penerimaan",
        "diterima",
        "dikreditkan",
        "credited",
        "credit notification",
        "incoming transfer",
        "received",
    )

    /**
     * Wallet providers use this superset: every bank phrase plus four wallet wording variants.
     */
    private val walletIncoming = bankIncoming + setOf(
        "saldo masuk",
        "uang diterima",
        "payment received",
        "pembayaran diterima",
    )

    /**
     * The one outgoing set passed unchanged to all fourteen adapters, so editing it affects every
     * provider at once.
     */
    private val commonOutgoing = setOf(
        "dana keluar",
        "uang keluar",
        "transfer keluar",
        "transfer terkirim",
        "berhasil transfer",
        "berhasil bayar",
        "pembayaran berhasil",
        "payment sent",
        "sent to",
        "debit notification",
        "didebit",
        "debet",
    )

    /**
     * Passed to each adapter as extraPositiveSignals; the word "pembayaran" also appears inside
     * the outgoing phrase "pembayaran berhasil", so one text can hold both kinds.
     */
    private val qrisPositive = setOf(
        "qris",
        "merchant payment",
        "merchant",
        "pembayaran",
    )

    /**
     * List order follows declaration order. Codes are distinct uppercase strings and no package is
     * listed twice, which the two maps below rely on, because a duplicate key would quietly keep
     * only the later adapter.
     */
    val all: List<ProviderAdapter> = listOf(
        RuleBasedAdapter(
            code = "BCA",
            displayName = "BCA / myBCA",
            packages = setOf("com.bca", "com.bca.mybca.omni.android", "com.bca.msb"),
            incomingSignals = bankIncoming + setOf("kredit rekening", "menerima pembayaran qris", "menerima pembayaran"),
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "BRI",
            displayName = "BRI / BRImo",
            packages = setOf("id.co.bri.brimo"),
            incomingSignals = bankIncoming + setOf("rekening dikredit"),
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "MANDIRI",
            displayName = "Mandiri / Livin'",
            packages = setOf("id.bmri.livin", "id.bmri.livinmerchant"),
            incomingSignals = bankIncoming + setOf("rekening anda menerima"),
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "BNI",
            displayName = "BNI / wondr",
            packages = setOf("id.bni.wondr", "src.com.bni"),
            incomingSignals = bankIncoming + setOf("rekening menerima"),
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "BSI",
            displayName = "Bank Syariah Indonesia / BYOND",
            packages = setOf("com.bsm.activity2", "com.bsi.byond"),
            incomingSignals = bankIncoming + setOf("rekening menerima"),
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "CIMB",
            displayName = "CIMB Niaga / OCTO",
            packages = setOf("com.cimbedc", "com.cimbniaga.mobile.android", "id.co.cimbniaga.mobile"),
            incomingSignals = bankIncoming + setOf("credit alert"),
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "JAGO",
            displayName = "Bank Jago",
            packages = setOf("com.jago.digitalBanking"),
            incomingSignals = bankIncoming,
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "BLU",
            displayName = "blu by BCA Digital",
            packages = setOf("com.bcadigital.blu"),
            incomingSignals = bankIncoming,
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "JENIUS",
            displayName = "Jenius",
            packages = setOf("com.btpn.dc"),
            incomingSignals = bankIncoming,
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "DANA",
            displayName = "DANA",
            packages = setOf("id.dana"),
            incomingSignals = walletIncoming,
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "GOPAY",
            displayName = "GoPay / Gojek",
            packages = setOf("com.gojek.app", "com.gojek.gopaymerchant"),
            incomingSignals = walletIncoming,
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "OVO",
            displayName = "OVO",
            packages = setOf("ovo.id"),
            incomingSignals = walletIncoming,
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "SHOPEEPAY",
            displayName = "ShopeePay / Shopee",
            packages = setOf("com.shopee.id", "com.shopeepay.merchant.id"),
            incomingSignals = walletIncoming,
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "LINKAJA",
            displayName = "LinkAja",
            packages = setOf("com.telkom.mwallet"),
            incomingSignals = walletIncoming,
            outgoingSignals = commonOutgoing,
            extraPositiveSignals = qrisPositive,
        ),
    )

    /**
     * Declared after all because object properties initialise top to bottom; if this were placed
     * above it, all would still be null here.
     */
    private val byCode: Map<String, ProviderAdapter> = all.associateBy { it.code }
    /**
     * Keys are lowercased so mixed-case ids such as com.jago.digitalBanking match the lowercased
     * lookup below; for a duplicate package, toMap keeps the last adapter.
     */
    private val byPackage: Map<String, ProviderAdapter> = all
        .flatMap { adapter -> adapter.packages.map { it.lowercase() to adapter } }
        .toMap()

    /**
     * Trims and uppercases before the lookup, so " bca " finds the BCA adapter; unknown codes give
     * null.
     */
    fun byCode(code: String): ProviderAdapter? = byCode[code.trim().uppercase()]

    /**
     * Trims and lowercases the package name; a package that belongs to no adapter gives null.
     */
    fun byPackage(packageName: String): ProviderAdapter? =
        byPackage[packageName.trim().lowercase()]
}
