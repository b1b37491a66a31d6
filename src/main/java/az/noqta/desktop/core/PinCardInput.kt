package az.noqta.desktop.core

/**
 * PIN‑first + reader‑card input. A fast keyboard‑wedge burst is a card UID;
 * a slower run is a PIN.
 * The caller pushes key / enter / idle events and acts on the returned [Out].
 */
class PinCardInput(private val holdMs: Long = 120L) {
    /**
     * Parsed outcome of a burst: a card UID, raw digits, or nothing.
     */
    sealed class Out {
        object None : Out()
        data class Card(val code: String) : Out()
        data class Digits(val digits: String, val thenEnter: Boolean = false) : Out()
    }

    private val buf = ArrayList<KeyBurst.K>()

    val pending: Boolean get() = buf.isNotEmpty()
    /** Millisecond time of the last buffered key (0 when idle). */
    val lastAt: Long get() = if (buf.isEmpty()) 0L else buf.last().t

    private fun decide(enter: Boolean): Out {
        // An Enter with nothing buffered still reports a submit, as empty digits with thenEnter
        // set.
        if (buf.isEmpty()) return if (enter) Out.Digits("", true) else Out.None
        // A null result means the burst is not a card, so its digits are kept; other characters
        // are dropped.
        val trimmed = KeyBurst.cardCode(buf)
        val out = if (trimmed != null) Out.Card(trimmed)
        else Out.Digits(buf.filter { it.c in '0'..'9' }.joinToString("") { it.c.toString() }, enter)
        buf.clear()
        return out
    }

    /** Feed a hidden‑field keystroke with its millisecond timestamp. */
    fun key(c: Char, t: Long): Out {
        // Keys that KeyBurst does not accept are ignored and never start or extend a burst.
        if (!KeyBurst.cardChar(c)) return Out.None
        // A gap longer than 90 ms ends the current burst and forces a decision
        // before the new key is buffered.
        val flushed = if (buf.isNotEmpty() && t - buf.last().t > 90L)
            decide(false) else Out.None
        buf.add(KeyBurst.K(c, t))
        return flushed
    }

    /** Immediate flush. */
    fun flush(): Out = decide(false)

    /** Submit (Enter): flush; digits (or an empty buffer) come back with thenEnter set. */
    fun enter(t: Long): Out = decide(true)

    /** Idle timer: flush once the burst has been quiet for [holdMs]. */
    fun tick(t: Long): Out {
        // A key exactly holdMs old is flushed; with the default 120, a key at 1000 flushes at tick
        // 1120.
        if (buf.isEmpty() || t - buf.last().t < holdMs) return Out.None
        return decide(false)
    }
}
