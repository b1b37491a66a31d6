/*
 * Holds one size option with its price and a name in three languages.
 */
package az.noqta.desktop.sections.pos

// Ölçü çeşidi
data class ItemSize(
    val k: Int,
    val az: String,
    val en: String,
    val ru: String,
    val price: Double,
    val full: Boolean = false,
    val half: Boolean = false,
) {
    fun name(lang: String) = pickName(lang, az, en, ru)
}
