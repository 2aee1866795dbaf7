/*
 * Checks the text rules that turn a notification's wording into a payment: amount and reference
 * extraction, the generic parser with built-in or remote rules, discovery scoring, and the
 * per-provider adapters. Each case builds a snapshot with only the main text filled.
 */
package id.lanletec.bridge.notification

import id.lanletec.bridge.notification.adapters.AmountExtractor
import id.lanletec.bridge.notification.adapters.NotificationSnapshot
import id.lanletec.bridge.notification.adapters.ProviderAdapters
import id.lanletec.bridge.notification.adapters.ReferenceExtractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NotificationRulesTest {
    private fun snapshot(text: String) = NotificationSnapshot(title = "", text = text, bigText = "", subText = "", textLines = emptyList())

    @Test
    fun amountsAreReadAfterTheCurrencyMarker() {
        // A dot groups thousands and a ",00" tail is dropped. In the next case a comma groups
        // thousands instead.
        assertEquals(1_500_000L, AmountExtractor.firstAmount("Dana masuk Rp 1.500.000,00 dari Budi"))
        assertEquals(25_000L, AmountExtractor.firstAmount("Received IDR: 25,000"))
        assertEquals(50_000L, AmountExtractor.firstAmount("rp50.000"))
        // Without a currency marker there is no amount, and a digit run too large for a Long gives
        // null.
        assertNull(AmountExtractor.firstAmount("Saldo 50.000 masuk"))
        assertNull(AmountExtractor.firstAmount("Rp 99999999999999999999"))
    }

    @Test
    fun referencesAreFoundAndMasked() {
        // A long reference keeps its first and last four characters around "...". The six-digit
        // one is short enough to stay whole, and the label may come before or after other words.
        assertEquals("ABCD...4XYZ", ReferenceExtractor.extract("Pembayaran QRIS Ref: ABCD1234XYZ"))
        assertEquals("123456", ReferenceExtractor.extract("RRN 123456 berhasil"))
        assertEquals("123456", ReferenceExtractor.extract("Transaksi berhasil, RRN 123456"))
        assertNull(ReferenceExtractor.extract("Dana masuk Rp 5.000"))
    }

    @Test
    fun genericParserRejectsOutgoingAndScoresIncoming() {
        // An outgoing word rejects the text even when an incoming word is present, and text with
        // no incoming word is rejected too. The QR wording raises confidence from 88 to 94.
        assertNull(GenericNotificationParser.parseKnown(snapshot("Dana masuk Rp 10.000, transfer keluar Rp 10.000"), null))
        assertNull(GenericNotificationParser.parseKnown(snapshot("Info promo Rp 10.000"), null))
        assertEquals(88, GenericNotificationParser.parseKnown(snapshot("Dana masuk Rp 10.000"), null)?.confidence)
        assertEquals(94, GenericNotificationParser.parseKnown(snapshot("Dana masuk via QRIS Rp 10.000"), null)?.confidence)
    }

    @Test
    fun remoteRulesReplaceSignalsAndAmountPatterns() {
        val rules = RemoteProviderRegistry.RuleSet(
            incomingSignals = listOf("uang kaget"),
            outgoingSignals = listOf("tarik tunai"),
            amountPatterns = listOf("(invalid", "total\\s+([0-9.]+)"),
            version = 2,
        )
        val parsed = GenericNotificationParser.parseKnown(snapshot("Uang kaget total 12.500 (biaya Rp 99)"), rules)
        assertEquals(12_500L, parsed?.amount)
        // Remote signals replace the built-in ones, so "Dana masuk" no longer counts as incoming,
        // and a remote outgoing signal vetoes the text.
        assertNull(GenericNotificationParser.parseKnown(snapshot("Dana masuk Rp 10.000"), rules))
        assertNull(GenericNotificationParser.parseKnown(snapshot("Uang kaget Rp 10.000 tarik tunai"), rules))
    }

    @Test
    fun discoveryConfidenceFollowsIncomingWords() {
        // Discovery takes an amount even without an incoming word, at 55. An incoming word raises
        // it to 87, and the QR wording to 92. Outgoing wording, or no amount, yields (null, 0).
        assertEquals(GenericNotificationParser.DiscoveryParse(7_000L, 55), GenericNotificationParser.parseDiscovery(snapshot("Notifikasi Rp 7.000")))
        assertEquals(GenericNotificationParser.DiscoveryParse(7_000L, 87), GenericNotificationParser.parseDiscovery(snapshot("Uang masuk Rp 7.000")))
        assertEquals(GenericNotificationParser.DiscoveryParse(7_000L, 92), GenericNotificationParser.parseDiscovery(snapshot("Uang masuk via QRIS Rp 7.000")))
        assertEquals(GenericNotificationParser.DiscoveryParse(null, 0), GenericNotificationParser.parseDiscovery(snapshot("Uang keluar Rp 7.000")))
        assertEquals(GenericNotificationParser.DiscoveryParse(null, 0), GenericNotificationParser.parseDiscovery(snapshot("Uang masuk")))
    }

    @Test
    fun bankAdapterScoresIncomingAndRejectsOutgoing() {
        val bca = ProviderAdapters.byCode(" bca ")!!
        val parsed = bca.parse(snapshot("Transfer masuk Rp 250.000 dikreditkan via QRIS Ref TRX-99887766"))!!
        assertEquals(250_000L, parsed.amount)
        // This full incoming wording scores 97, and the reference is masked to its first and last
        // four characters.
        assertEquals(97, parsed.confidence)
        assertEquals("TRX-...7766", parsed.referenceHint)
        // English outgoing wording and a zero amount are both rejected.
        assertNull(bca.parse(snapshot("Transfer masuk Rp 250.000 sent to Budi")))
        assertNull(bca.parse(snapshot("Transfer masuk Rp 0")))
    }

    @Test
    fun walletAdapterAcceptsWalletWording() {
        // Package lookup ignores case.
        val ovo = ProviderAdapters.byPackage("OVO.ID")!!
        assertEquals("OVO", ovo.code)
        assertEquals(20_000L, ovo.parse(snapshot("Saldo masuk Rp 20.000"))?.amount)
        assertEquals(85, ovo.parse(snapshot("Saldo masuk Rp 20.000"))?.confidence)
        // A bank adapter refuses the "Saldo masuk" wording that the wallet adapter accepts at 85.
        assertNull(ProviderAdapters.byCode("BRI")!!.parse(snapshot("Saldo masuk Rp 20.000")))
    }
}
