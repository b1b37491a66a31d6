package az.noqta.desktop.core

/** Number formatting for values that arrive as text. */
object Fmt {
    /** "1500.00" → "1500", "12.50" → "12.5"; text that is not a number stays as it is. */
    fun num(v: String): String {
        val d = v.trim().replace(',', '.').toDoubleOrNull() ?: return v
        return if (d == Math.rint(d) && kotlin.math.abs(d) < 1e12) d.toLong().toString()
        else java.lang.String.format(java.util.Locale.US, "%.2f", d).trimEnd('0').trimEnd('.')
    }
}
