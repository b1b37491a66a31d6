package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One tech-card ingredient line: a gross quantity in any of the ingredient's
 * units, plus a loss-% model (itki) that bidirectionally syncs the
 * gross (əvvəlcə) and net (xalis) amounts.
 */
class TcLine(
    ingId: Int,
    unitKey: String = "", gross: String = "", loss: String = "", net: String = "",
) {
    var ingId by mutableStateOf(ingId)
    var unitKey by mutableStateOf(unitKey)   // "" = base measure
    var gross by mutableStateOf(gross)       // əvvəlcə
    var loss by mutableStateOf(loss)         // itki %
    var net by mutableStateOf(net)           // xalis

    /**
     * Loss is clamped to 0..99 so the net/gross divisor (100 - loss) never reaches zero or goes
     * negative; blank or unparsable loss counts as 0.
     */
    private fun lossV() = (mNum(loss) ?: 0.0).coerceIn(0.0, 99.0)
    val lossPct get() = lossV()

    fun fromGross() { val g = mNum(gross); net = if (g != null) mq(g * (100 - lossV()) / 100) ?: "" else "" }
    /**
     * Inverse of fromGross: net 90 at loss 10 gives gross 90 * 100 / 90 = 100.
     */
    fun fromNet() { val n = mNum(net); gross = if (n != null) mq(n * 100 / (100 - lossV())) ?: "" else "" }

    /** Convert the gross amount into a new unit (keeping the same real
     *  quantity), then recompute net from the loss model. */
    fun changeUnit(key: String, factorOf: (String) -> Double) {
        // Factors are per-unit sizes in the base measure, so gross 2 at factor 0.5 becomes 1 at
        // factor 1.0.
        val old = factorOf(unitKey); val nw = factorOf(key)
        val g = mNum(gross)
        // An unparsable gross is left as typed; only the unit key changes.
        if (g != null) gross = mq(g * old / nw)
        unitKey = key
        fromGross()
    }

    companion object {
        fun from(ingId: Int, qty: Double, loss: Double, inKey: String, ing: MIng?): TcLine {
            val ok = (ing?.units ?: listOf(MUnit("", "", 1.0)))
            // An unknown unit key falls back to the base measure "" so the line never references a
            // unit the ingredient lacks.
            val key = if (ok.any { it.key == inKey }) inKey else ""
            val f = ok.firstOrNull { it.key == key }?.f ?: 1.0
            // qty arrives in base measure; dividing by the unit factor gives gross in the chosen
            // unit.
            val g = qty / f
            return TcLine(ingId, key, mq(g), if (loss > 0) mq(loss) else "",
                mq(g * (100 - minOf(99.0, loss)) / 100))
        }
    }
}
