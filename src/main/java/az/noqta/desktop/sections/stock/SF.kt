package az.noqta.desktop.sections.stock

import java.util.Locale
import kotlin.math.abs

// ── Ədəd formatı — invariant "." onluq ayırıcısı (Locale.US) ilə.
object SF {
    private fun trim(s: String): String {
        var t = s
        // Trailing zeros are stripped only when a decimal point exists, so "100" keeps its zeros;
        // "1.500" becomes "1.5".
        if (t.contains('.')) t = t.trimEnd('0').trimEnd('.')
        // Rounding a tiny negative value gives "-0.000", which trims to "-0".
        return if (t == "-0") "0" else t
    }

    /** Miqdar → ən çox 3 onluq. */
    fun q(v: Double): String =
        trim(String.format(Locale.US, "%.3f", Math.round(v * 1000) / 1000.0))

    /** Ən çox 4 onluq. */
    fun q4(v: Double): String =
        trim(String.format(Locale.US, "%.4f", Math.round(v * 10000) / 10000.0))

    /** Ən çox 6 onluq. */
    fun post(v: Double): String =
        trim(String.format(Locale.US, "%.6f", Math.round(v * 1_000_000) / 1_000_000.0))

    /** Düz 2 onluq. */
    fun f2(v: Double): String = String.format(Locale.US, "%.2f", v)

    /** |v| < 1 və sıfırdan fərqli qiymət q4 + valyuta simvolu ilə, qalanı sm() ilə. */
    fun price(v: Double): String =
        if (abs(v) >= 1 || v == 0.0) sm(v) else "${q4(v)} ${StockInfo.symbol}"

    /** "yyyy-MM-dd..." → "dd.MM.yyyy". */
    fun dmy(s: String?): String {
        if (s.isNullOrBlank()) return ""
        // Takes the date part only, so "2024-03-05T10:00" becomes "05.03.2024".
        val d = s.take(10).split("-").reversed()
        return d.joinToString(".")
    }

    /**
     * Keeps the first 16 characters, i.e. date plus hours and minutes.
     */
    fun at(s: String?): String = (s ?: "").take(16)
}
