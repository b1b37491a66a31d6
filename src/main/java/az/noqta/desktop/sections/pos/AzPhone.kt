package az.noqta.desktop.sections.pos

/** Azerbaijani mobile number helpers: `+994 (XX) XXX-XX-XX`. The local part is
 *  stored digits-only (max 9) for the masked input. */
object AzPhone {
    const val MAX = 9

    /** Mask the digit string into `+994 (XX) XXX-XX-XX`. */
    fun format(d: String): String {
        var out = "+994"
        if (d.isNotEmpty()) out += " (" + d.take(2)
        // The closing parenthesis appears only once both operator digits are present.
        if (d.length >= 2) out += ")"
        if (d.length > 2) out += " " + d.substring(2, minOf(d.length, 5))
        if (d.length > 5) out += "-" + d.substring(5, minOf(d.length, 7))
        if (d.length > 7) out += "-" + d.substring(7, minOf(d.length, 9))
        return out
    }

    /** Keep at most 9 digits (drop a leading `994` country code). */
    fun normalize(raw: String): String {
        var d = raw.filter(Char::isDigit)
        // A pasted full number like 994501234567 keeps only its local part 501234567.
        if (d.startsWith("994")) d = d.drop(3)
        return d.take(MAX)
    }

    /** Next digit string for a masked phone field: clear it once the text is
     *  cut back into the fixed `+994` prefix; when backspace lands on a `(`/`)`/`-`/
     *  space separator (not a digit) drop the last digit explicitly, since the
     *  digit-only normalization can't see that the keystroke was a deletion —
     *  otherwise the previous digit survives and the field looks stuck. */
    fun next(old: String, oldText: String, newText: String): String {
        // Four characters is exactly "+994", so any cut into the prefix clears all digits.
        if (newText.length <= 4) return ""                        // inside `+994`
        val nd = normalize(newText)
        // A shorter text whose digit count is unchanged means only a separator was removed.
        val deletedSep = newText.length < oldText.length && nd.length == old.length
        return if (deletedSep && old.isNotEmpty()) old.dropLast(1) else nd   // separator backspace
    }

    /** Pretty-print a stored phone (digits or already-formatted). */
    fun pretty(raw: String?): String {
        if (raw.isNullOrBlank()) return ""
        val d = normalize(raw)
        // Anything not exactly 9 digits after normalizing is shown as stored rather than
        // half-masked.
        return if (d.length == 9) format(d) else raw
    }
}
