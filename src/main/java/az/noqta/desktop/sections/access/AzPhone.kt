package az.noqta.desktop.sections.access

/**
 * Azerbaijan mobile number helpers (`+994 (77) 123-45-67`).
 *
 * AZ mobiles are `+994` + a 2-digit operator prefix + 7 digits = 9 national
 * digits. [normalize] reduces input to those digits and [format] renders them.
 */
object AzPhone {
    /** National (9-digit) part length of an AZ mobile number. */
    const val MAX = 9

    /**
     * Format up to 9 national digits behind the `+994` prefix, grouped as
     * code · block · block · block. Partial input is grouped as far as it goes.
     * Returns `"+994"` for empty input.
     *
     * Equivalent to `layout(d).first`.
     */
    fun format(d: String): String = layout(d).first

    /**
     * Builds the formatted string and the position of each input digit inside it,
     * so a text field can map caret positions as separators appear.
     *
     * @return Pair(formatted, positions) where `positions[i]` is the index of
     *   input digit `i` in `formatted`.
     */
    fun layout(d: String): Pair<String, IntArray> {
        val out = StringBuilder("+994")
        val pos = IntArray(d.length)
        // The opening parenthesis appears only once a digit exists, so empty input stays "+994".
        if (d.isNotEmpty()) out.append(" (")
        d.forEachIndexed { i, ch ->
            when (i) {
                // Separators are written before the digit at that index, so positions record where
                // the digit itself lands, e.g. "12345" gives "+994 (12) 345".
                2 -> out.append(") ")
                5, 7 -> out.append('-')
            }
            pos[i] = out.length
            out.append(ch)
        }
        // Close the parenthesis once the operator code is fully typed.
        if (d.length == 2) out.append(')')
        return out.toString() to pos
    }

    /**
     * Sanitise arbitrary input down to the 9-digit national number: keep digits,
     * strip a leading `994` country code if present, cap to [MAX].
     */
    fun normalize(raw: String): String {
        var d = raw.filter { it.isDigit() }
        // Strip 994 only when longer than nine digits, so a national number starting with 994 is
        // kept.
        if (d.startsWith("994") && d.length > MAX) d = d.drop(3)
        return d.take(MAX)
    }

    /** Compact one-line display of a stored number; `—` for blank input. */
    fun pretty(raw: String): String {
        val d = raw.filter { it.isDigit() }
        return when {
            // Twelve digits with the country code render the same as the bare nine; any other
            // length is returned as typed.
            d.length == MAX + 3 && d.startsWith("994") -> format(d.drop(3))
            d.length == MAX -> format(d)
            raw.isBlank() -> "—"
            else -> raw
        }
    }
}
