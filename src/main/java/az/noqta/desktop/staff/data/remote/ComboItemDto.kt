package az.noqta.desktop.staff.data.remote

import az.noqta.desktop.core.I18n

/**
 * Combo daxilindəki məhsul (sabit yaxud bir slotdakı variant).
 *
 * [extra] — variant üçün əlavə qiymət.
 */
data class ComboItemDto(
    val id: Int,
    val title_az: String? = null, val title_en: String? = null, val title_ru: String? = null,
    val in_stock: Int = 1,
    val extra: Double = 0.0
) {
    /**
     * pickName reads the current I18n.lang on each call, so the result follows language changes.
     */
    fun displayTitle(): String = pickName(I18n.lang, title_az, title_en, title_ru)
    /**
     * Ignores the UI language; blank titles are skipped except the last, which yields an empty
     * string.
     */
    fun azTitle(): String = title_az?.takeIf { it.isNotBlank() } ?: title_en?.takeIf { it.isNotBlank() } ?: title_ru.orEmpty()
}
