package az.noqta.desktop.sections.marketing

/** Azerbaijani phone-number formatting with the +994 prefix. */
object AzPhone {
    /** 9 raw digits → "+994 (XX) XXX-XX-XX" */
    fun format(digits: String): String {
        val sb = StringBuilder("+994")
        if (digits.isNotEmpty()) sb.append(" (").append(digits.take(2))
        if (digits.length >= 2) sb.append(")")
        // Partial input renders progressively, e.g. "50123" gives "+994 (50) 123".
        if (digits.length > 2) sb.append(" ").append(digits.substring(2, minOf(digits.length, 5)))
        if (digits.length > 5) sb.append("-").append(digits.substring(5, minOf(digits.length, 7)))
        if (digits.length > 7) sb.append("-").append(digits.substring(7, minOf(digits.length, 9)))
        return sb.toString()
    }

    /** Strip a typed/pasted value down to at most 9 digits of the AZ national number. */
    fun normalize(raw: String): String {
        var d = raw.filter { it.isDigit() }
        // A pasted "+994 50 123 45 67" yields "994501234567"; dropping the country code leaves
        // "501234567".
        if (d.length > 9 && d.startsWith("994")) d = d.drop(3)
        return d.take(9)
    }

    /** Render a stored/typed value as `+994 (XX)…`, falling back to "+digits", or "—" when empty. */
    fun pretty(raw: String): String {
        var d = raw.filter { it.isDigit() }
        // Only full-length forms are unwrapped; "99450" stays as-is and renders "+99450".
        if (d.length == 12 && d.startsWith("994")) d = d.drop(3)
        // A leading trunk zero, as in "0501234567", is dropped to give nine digits.
        if (d.length == 10 && d.startsWith("0")) d = d.drop(1)
        return if (d.length == 9) format(d) else if (d.isEmpty()) "—" else "+$d"
    }
}
