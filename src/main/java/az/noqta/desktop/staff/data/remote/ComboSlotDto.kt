/*
 * Describes one fillable combo section: its localized names and the item options allowed in it.
 */
package az.noqta.desktop.staff.data.remote

/**
 * Combo doldurulacaq bölməsi və ona icazə verilən variantlar.
 */
data class ComboSlotDto(
    val name_az: String? = null, val name_en: String? = null, val name_ru: String? = null,
    val options: List<ComboItemDto> = emptyList()
) {
    fun displayName(lang: String): String {
        val primary = when (lang) { "ru" -> name_ru; "en" -> name_en; else -> null }?.takeIf { it.isNotBlank() }
        // Unknown languages and "az" try name_az first; for example, "ru" with a blank name_ru
        // falls back to name_az.
        return primary ?: name_az?.takeIf { it.isNotBlank() } ?: name_en ?: name_ru.orEmpty()
    }
}
