package az.noqta.desktop.sections.stock

import kotlin.math.abs
import kotlin.math.min

/** Price and total arithmetic for invoice lines. */
object IpMath {

    /** Share of the sum taken off by the discount, capped at 1; 0 when either
     *  value is not positive. */
    fun k(sum: Double, discount: Double): Double =
        if (sum > 0 && discount > 0) min(1.0, discount / sum) else 0.0

    /** Per-unit price after taking off the discount share [k], rounded to
     *  six decimals. */
    fun paidPrice(price: Double, k: Double): Double =
        Math.round(price * (1 - k) * 1e6) / 1e6

    /** Gross (incl. VAT) for the paid per-unit price and a VAT rate (%). */
    fun gross(paid: Double, ratePct: Double, incl: Boolean): Double =
        if (incl) paid else paid * (1 + ratePct / 100)

    /** Net (excl. VAT) counterpart of [gross]. */
    fun net(paid: Double, ratePct: Double, incl: Boolean): Double =
        if (incl) paid / (1 + ratePct / 100) else paid

    /** Whether [gross] matches the printed total within
     *  max(0.05, printed * 0.001). */
    fun totalOk(gross: Double, printed: Double): Boolean =
        abs(gross - printed) <= maxOf(0.05, printed * 0.001)
}
