package az.noqta.desktop.staff.data.remote

/**
 * Lunch menu course with its list of items.
 */
data class LunchCourseDto(
    val name_az: String? = null,
    val name_en: String? = null,
    val name_ru: String? = null,
    val items: List<LunchItemDto> = emptyList(),
) {
    // Name in the requested language, falling back to Azerbaijani, then any other name.
    fun displayName(lang: String): String = when (lang) {
        "ru" -> name_ru?.takeIf { it.isNotBlank() }
        "en" -> name_en?.takeIf { it.isNotBlank() }
        else -> null
    } ?: name_az?.takeIf { it.isNotBlank() }
      ?: name_en ?: name_ru ?: ""
}
