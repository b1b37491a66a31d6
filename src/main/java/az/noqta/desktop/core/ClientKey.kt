package az.noqta.desktop.core

import java.util.UUID

/**
 * One stable idempotency key per attempt: the key is reused while the same signature is asked
 * for again and discarded by [done], so the next attempt gets a fresh key.
 */
class ClientKey {
    private var key: String? = null
    private var signature: String? = null
    @Synchronized fun forAttempt(signature: String): String {
        val existing = key
        // Same signature with a live key returns that key, so a retried request carries the same
        // idempotency key.
        if (existing != null && this.signature == signature) return existing
        // A different signature replaces both the key and the signature it belongs to.
        val fresh = fresh()
        key = fresh
        this.signature = signature
        return fresh
    }
    /** The attempt is finished: the next call gets a new key. */
    @Synchronized fun done() { key = null; signature = null }

    companion object {
        /** A new key: "d" followed by a UUID without dashes. */
        fun fresh(): String = "d" + UUID.randomUUID().toString().replace("-", "")
    }
}
