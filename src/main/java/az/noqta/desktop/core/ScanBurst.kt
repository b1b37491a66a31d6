package az.noqta.desktop.core

/** Accumulates fast keystrokes and emits the scanned code on Enter.
 *  A gap of more than 90 ms between keys starts a new run. */
class ScanBurst(private val min: Int = 4) {
    private val buf = mutableListOf<KeyBurst.K>()

    fun key(c: Char, t: Long) {
        if (!KeyBurst.codeChar(c)) return
        // A gap over 90 ms means the earlier keys were typed by hand, so they are dropped.
        if (buf.isNotEmpty() && t - buf.last().t > 90L) buf.clear()
        buf.add(KeyBurst.K(c, t))
    }

    /** Completed code on Enter, else null. Clears either way so a stale run
        can never leak into the next input. */
    fun enter(t: Long): String? {
        // Enter must follow the last key within 180 ms to count as part of the scan.
        val code = if (buf.isNotEmpty() && t - buf.last().t <= 180L)
            KeyBurst.scanCode(buf, min) else null
        buf.clear()
        return code
    }

    /** Drops any buffered keystrokes. */
    fun reset() = buf.clear()
}
