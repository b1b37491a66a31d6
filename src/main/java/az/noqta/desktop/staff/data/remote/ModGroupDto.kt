/*
 * Modifier group with three optional localized names, a mode string, selection bounds defaulting
 * to 0 and 1, and nullable options.
 */
package az.noqta.desktop.staff.data.remote

data class ModGroupDto(
    val id: Int,
    val name_az: String? = null,
    val name_en: String? = null,
    val name_ru: String? = null,
    val mode: String? = null,
    val min_sel: Int = 0,
    val max_sel: Int = 1,
    val options: List<ModOptionDto>? = null,
) {
    fun displayName(lang: String): String = pickName(lang, name_az, name_en, name_ru)
    /**
     * True only for the exact string multi; null or any other mode gives false.
     */
    val multi: Boolean get() = mode == "multi"
}
