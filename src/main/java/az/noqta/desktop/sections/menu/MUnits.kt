package az.noqta.desktop.sections.menu

import az.noqta.desktop.core.wt

/**
 * Vahidlərin çox formatlı yazılışı: "kg"/"Kq"/"kq"/"kilo" hamısı eyni.
 */
object MUnits {
    private val kiloNames = setOf("kg", "кг", "kq", "kilo", "kilogram")
    private val gramNames = setOf("g", "gr", "г", "гр", "q", "qr", "qram", "gram")
    private val literNames = setOf("l", "lt", "л", "litr", "liter", "litre")
    private val milliliterNames = setOf("ml", "мл", "millilitr")

    /**
     * "KG." and " kg" both map to "kg".
     */
    private fun norm(u: String) = u.lowercase().trim().removeSuffix(".")

    /** Maddə üçün mümkün yazma vahidləri (əvvəlcə — əsas forma, sonra çevrilmələr və paketlər). */
    fun options(unit: String?, packs: List<MPack>): List<MUnit> {
        val raw = unit.orEmpty()
        val u = norm(raw)
        // The base unit always comes first with factor 1.0; an empty unit shows "—".
        val out = mutableListOf(MUnit("", raw.ifEmpty { "—" }, 1.0))
        // For an item kept in kg, 500 g times 0.001 gives 0.5 kg.
        if (u in kiloNames) out += MUnit("g", wt("unit_g"), 0.001)
        if (u in gramNames) out += MUnit("kg", wt("unit_kg"), 1000.0)
        if (u in literNames) out += MUnit("ml", wt("unit_ml"), 0.001)
        if (u in milliliterNames) out += MUnit("l", wt("unit_l"), 1000.0)
        // Packs with zero or negative quantity are skipped so no option gets a non-positive
        // factor.
        packs.filter { it.qty > 0 }.forEach {
            out += MUnit("p:${it.k}", "${it.name} (${mq(it.qty)} $raw)", it.qty)
        }
        return out
    }

    /** Vahidin qram (və ya ml) ekvivalenti — kütlə və həcm vahidləri üçün (əks halda null). */
    fun grams(unit: String): Double? {
        val u = norm(unit)
        return when {
            // Litres and millilitres use the same 1000/1 scale, read as ml.
            u in kiloNames -> 1000.0
            u in gramNames -> 1.0
            u in literNames -> 1000.0
            u in milliliterNames -> 1.0
            else -> null
        }
    }
}
