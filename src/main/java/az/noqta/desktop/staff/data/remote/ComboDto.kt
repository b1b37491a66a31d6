/*
 * Holds one combo deal or banquet as the server sends it: localized titles, price, fixed items,
 * fillable slots and availability. Banquet status and titles are computed from these fields on
 * each call.
 */
package az.noqta.desktop.staff.data.remote

/**
 * Combo deal / banquet.
 *
 * Classic combo: [fixed] maddələr + doldurulacaq [slots].
 *
 * Banket: [kind] == "banquet".
 */
data class ComboDto(
    val id: Int,
    val title_az: String? = null, val title_en: String? = null, val title_ru: String? = null,
    val price: Double = 0.0,
    val fixed: List<ComboItemDto> = emptyList(),
    val slots: List<ComboSlotDto> = emptyList(),
    val available: Boolean = false,
    val kind: String? = null,
    val all_items: Boolean = false,
    val allowed: List<ComboItemDto>? = null
) {
    /**
     * Only the exact string "banquet" counts; null or any other kind, including other casing, is a
     * classic combo.
     */
    val banquet: Boolean get() = kind == "banquet"

    /**
     * Every fallback here skips blank titles, and "Banket" is returned when all three are null or
     * blank.
     */
    fun serverTitle(): String =
        title_az?.takeIf { it.isNotBlank() } ?: title_en?.takeIf { it.isNotBlank() } ?: title_ru?.takeIf { it.isNotBlank() } ?: "Banket"

    fun displayTitle(lang: String): String {
        val primary = when (lang) { "ru" -> title_ru; "en" -> title_en; else -> null }?.takeIf { it.isNotBlank() }
        // The English fallback is not blank-checked, so with az blank and en "" the result is ""
        // even when title_ru is set.
        return primary ?: title_az?.takeIf { it.isNotBlank() } ?: title_en ?: title_ru.orEmpty()
    }
}
