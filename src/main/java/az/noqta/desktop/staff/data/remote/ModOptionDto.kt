/*
 * Modifier option identified by k, with three optional localized names and a price defaulting to
 * zero.
 */
package az.noqta.desktop.staff.data.remote

data class ModOptionDto(
    val k: Int,
    val name_az: String? = null,
    val name_en: String? = null,
    val name_ru: String? = null,
    val price: Double = 0.0,
) {
    fun displayName(lang: String): String = pickName(lang, name_az, name_en, name_ru)
}
