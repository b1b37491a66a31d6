package az.noqta.desktop.core

// Keyboard-wedge (HID scanner) detector. A scanner types its value as a fast
// keystroke burst; a human can't type that fast. Detection only needs the
// keystroke timestamps, so it is pure.
object KeyBurst {
    const val FAST_MS = 50L
    const val JITTER_MS = 90L
    const val HOLD_MS = 120L

    // A typed character and the time it arrived, in milliseconds.
    data class K(val c: Char, val t: Long)

    fun cardChar(c: Char) = c in '0'..'9' || c in 'a'..'z' || c in 'A'..'Z' || c == ':' || c == '_' || c == '-'

    // Scan codes may use any printable ASCII character except space.
    fun codeChar(c: Char) = c.code in 33..126

    /**
     * Every gap must be 0 to 90 ms and the mean at most 50 ms. Gaps of 30, 80 and 40 pass. An
     * out-of-order timestamp gives a negative gap and fails.
     */
    fun fast(keys: List<K>): Boolean {
        if (keys.size < 2) return false
        val gaps = keys.zipWithNext { a, b -> b.t - a.t }
        return gaps.all { it in 0..JITTER_MS } && gaps.average() <= FAST_MS
    }

    fun cardCode(keys: List<K>): String? {
        val s = keys.joinToString("") { it.c.toString() }
        // Card codes must be 6 to 64 allowed characters, typed as a fast burst.
        if (s.length !in 6..64 || !s.all(::cardChar) || !fast(keys)) return null
        return s
    }

    fun scanCode(keys: List<K>, min: Int = 4): String? {
        val s = keys.joinToString("") { it.c.toString() }
        if (s.length !in min..128 || !s.all(::codeChar) || !fast(keys)) return null
        return s
    }
}
