package id.lanletec.bridge

import id.lanletec.bridge.notification.NotificationPaymentParser

/** A parsed payment as the listener hands it to PaymentEventStore.enqueue. */
fun testCandidate(id: String, amount: Long, occurredAt: Long = System.currentTimeMillis(), provider: String = "DANA") =
    NotificationPaymentParser.Candidate(
        eventId = id, provider = provider, providerName = provider, amount = amount, sourcePackage = "id.dana",
        sourceCertificateSha256 = null, sourceAppVersion = null, sourceVersionCode = null,
        occurredAt = occurredAt, fingerprint = "fp-$id", confidence = 90, referenceHint = null,
    )
