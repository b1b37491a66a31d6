/*
 * Builds the units a quantity can be entered in: the base unit, its metric sibling, and one entry
 * per positive pack, each with a factor to the base unit.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.wt

/** Usage-unit helpers: unit options, notes and pack approximations. */
object SUnits {

    private val KG = setOf("kg", "кг", "kq", "kilo", "kilogram")
    private val G = setOf("g", "gr", "г", "гр", "q", "qr", "qram", "gram")
    private val L = setOf("l", "lt", "л", "litr", "liter", "litre")
    private val ML = setOf("ml", "мл", "millilitr")

    fun options(unit: String, packs: List<SPack>): List<SUnitOpt> {
        // Normalizes input such as "KG." to "kg" before the alias lookup, while labels keep the
        // raw unit.
        val u = unit.lowercase().trim().removeSuffix(".")
        val out = mutableListOf(SUnitOpt("", unit.ifBlank { "—" }, 1.0))
        // From a kg base, grams use factor 0.001, so typing 500 g means 0.5 kg.
        if (u in KG) out += SUnitOpt("g", wt("unit_g"), 0.001)
        if (u in G) out += SUnitOpt("kg", wt("unit_kg"), 1000.0)
        if (u in L) out += SUnitOpt("ml", wt("unit_ml"), 0.001)
        if (u in ML) out += SUnitOpt("l", wt("unit_l"), 1000.0)
        packs.filter { it.qty > 0 }.forEach { p ->
            out += SUnitOpt("p:${p.k}", "${p.name} (${SF.q4(p.qty)} ${unit})", p.qty)
        }
        return out
    }

    fun options(ing: SIng?): List<SUnitOpt> = if (ing == null) listOf(SUnitOpt("", "—", 1.0)) else options(ing.unit, ing.packs)

    fun note(opt: SUnitOpt?, typed: Double): String =
        if (opt != null && opt.key.isNotEmpty()) "${SF.q4(typed)} × ${opt.label}" else ""

    fun packApprox(qty: Double, packs: List<SPack>): String {
        // Only the first pack is used; a missing pack or one with a non-positive size gives "".
        val p = packs.firstOrNull()?.takeIf { it.qty > 0 } ?: return ""
        // Rounds to one decimal: a qty of 7 with a pack of 3 gives 7/3*10 = 23.3, rounded to 23,
        // so 2.3.
        val approx = Math.round(qty / p.qty * 10) / 10.0
        return "≈ ${SF.q4(approx)} × ${p.name}"
    }
}
