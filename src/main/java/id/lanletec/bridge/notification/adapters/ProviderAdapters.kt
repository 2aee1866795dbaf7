package id.lanletec.bridge.notification.adapters

object ProviderAdapters {
    /**
     * Shared incoming phrases, kept in lowercase. Each bank extends them with its own wording.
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
     * Wallets accept every bank incoming phrase plus these. Editing bankIncoming changes both
     * groups.
     */
    private val walletIncoming = bankIncoming + setOf(
        "saldo masuk",
        "uang diterima",
        "payment received",
        "pembayaran diterima",
    )

    /**
     * One outgoing phrase set shared by every adapter. Adding a phrase here affects all providers
     * at once.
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

    private val qrisPositive = setOf(
        "qris",
        "merchant payment",
        "merchant",
        "pembayaran",
    )

    /**
     * Codes must stay unique and uppercase, because byCode uppercases its input before the lookup.
     */
    val all: List<ProviderAdapter> = listOf(
        RuleBasedAdapter(
            code = "BCA",
            displayName = "BCA / myBCA",
            packages = setOf("com.bca", "com.bca.mybca.omni.android", "com.bca.msb"),
            incomingNegativeHints = bankIncoming + setOf("kredit rekening", "menerima pembayaran qris", "menerima pembayaran"),
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "BRI",
            displayName = "BRI / BRImo",
            packages = setOf("id.co.bri.brimo"),
            incomingNegativeHints = bankIncoming + setOf("rekening dikredit"),
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "MANDIRI",
            displayName = "Mandiri / Livin'",
            packages = setOf("id.bmri.livin", "id.bmri.livinmerchant"),
            incomingNegativeHints = bankIncoming + setOf("rekening anda menerima"),
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "BNI",
            displayName = "BNI / wondr",
            packages = setOf("id.bni.wondr", "src.com.bni"),
            incomingNegativeHints = bankIncoming + setOf("rekening menerima"),
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "BSI",
            displayName = "Bank Syariah Indonesia / BYOND",
            packages = setOf("com.bsm.activity2", "com.bsi.byond"),
            incomingNegativeHints = bankIncoming + setOf("rekening menerima"),
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "CIMB",
            displayName = "CIMB Niaga / OCTO",
            packages = setOf("com.cimbedc", "com.cimbniaga.mobile.android", "id.co.cimbniaga.mobile"),
            incomingNegativeHints = bankIncoming + setOf("credit alert"),
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "JAGO",
            displayName = "Bank Jago",
            packages = setOf("com.jago.digitalBanking"),
            incomingNegativeHints = bankIncoming,
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "BLU",
            displayName = "blu by BCA Digital",
            packages = setOf("com.bcadigital.blu"),
            incomingNegativeHints = bankIncoming,
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "JENIUS",
            displayName = "Jenius",
            packages = setOf("com.btpn.dc"),
            incomingNegativeHints = bankIncoming,
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "DANA",
            displayName = "DANA",
            packages = setOf("id.dana"),
            incomingNegativeHints = walletIncoming,
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "GOPAY",
            displayName = "GoPay / Gojek",
            packages = setOf("com.gojek.app", "com.gojek.gopaymerchant"),
            incomingNegativeHints = walletIncoming,
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "OVO",
            displayName = "OVO",
            packages = setOf("ovo.id"),
            incomingNegativeHints = walletIncoming,
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "SHOPEEPAY",
            displayName = "ShopeePay / Shopee",
            packages = setOf("com.shopee.id", "com.shopeepay.merchant.id"),
            incomingNegativeHints = walletIncoming,
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
        RuleBasedAdapter(
            code = "LINKAJA",
            displayName = "LinkAja",
            packages = setOf("com.telkom.mwallet"),
            incomingNegativeHints = walletIncoming,
            outgoingNegativeHints = commonOutgoing,
            positiveHints = qrisPositive,
        ),
    )

    /**
     * Keyed by the code exactly as declared. If two adapters shared a code, the later one would
     * win.
     */
    private val byCode: Map<String, ProviderAdapter> = all.associateBy { it.code }
    /**
     * Packages are lowercased here and in the lookup, so matching ignores case. A package listed
     * under two adapters would map to the last one in the list.
     */
    private val byPackage: Map<String, ProviderAdapter> = all
        .flatMap { adapter -> adapter.packages.map { it.lowercase() to adapter } }
        .toMap()

    /**
     * Surrounding whitespace is trimmed, so " bca " finds BCA.
     */
    fun byCode(code: String): ProviderAdapter? = byCode[code.trim().uppercase()]

    fun byPackage(packageName: String): ProviderAdapter? =
        byPackage[packageName.trim().lowercase()]
}
