package az.noqta.desktop.sections.pos

/** A delivery zone with names in three languages, its delivery price, minimum order amount and
 *  the amount from which delivery is free. */
data class Zone(
    val id: String,
    val az: String,
    val en: String,
    val ru: String,
    val price: Double,
    val minOrder: Double,
    val freeFrom: Double,
    val active: Boolean,
) {
    /**
     * Chooses among the az, en and ru names by lang; the fallback rule for other codes lives in
     * pickName.
     */
    fun name(lang: String): String = pickName(lang, az, en, ru)
}
