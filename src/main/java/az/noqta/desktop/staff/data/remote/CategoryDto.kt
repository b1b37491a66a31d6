package az.noqta.desktop.staff.data.remote

import az.noqta.desktop.core.I18n

data class CategoryDto(
    val id: String,
    val name_az: String? = null,
    val name_en: String? = null,
    val name_ru: String? = null,
    val parent_id: String? = null,
    val course: Int? = null,
) {
    /** Blank or `0` parent ids mark a top-level root; they are treated as null. */
    val parentId: String? get() = parent_id?.takeIf { it.isNotBlank() && it != "0" }
    /**
     * The label follows the current I18n language, so the same category can render differently
     * after the language changes.
     */
    fun displayName(): String = pickName(I18n.lang, name_az, name_en, name_ru)
}
