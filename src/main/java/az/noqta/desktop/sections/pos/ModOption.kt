package az.noqta.desktop.sections.pos

/** Modifikator seçimi — k id, price qiyməti. */
data class ModOption(
    val k: Int,
    val az: String, val en: String, val ru: String,
    val price: Double,
) {
    /**
     * The label follows the chosen language through pickName, as the group's does.
     */
    fun name(lang: String) = pickName(lang, az, en, ru)
}
