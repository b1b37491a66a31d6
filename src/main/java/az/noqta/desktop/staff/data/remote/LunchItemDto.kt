/*
 * Lunch item with an in_stock flag, defaulting to 1, and a title picked from three optional
 * language fields.
 */
package az.noqta.desktop.staff.data.remote

import az.noqta.desktop.core.I18n

data class LunchItemDto(
    val id: Int,
    val title_az: String? = null,
    val title_en: String? = null,
    val title_ru: String? = null,
    val in_stock: Int = 1,
) {
    fun displayTitle(): String = pickName(I18n.lang, title_az, title_en, title_ru)
    /**
     * Ignores the active language and tries az, then en, skipping blank values, then ru even if
     * blank, else the empty string.
     */
    fun azTitle(): String = title_az?.takeIf { it.isNotBlank() } ?: title_en?.takeIf { it.isNotBlank() } ?: title_ru ?: ""
}
