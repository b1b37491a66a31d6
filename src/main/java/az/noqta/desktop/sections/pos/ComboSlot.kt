package az.noqta.desktop.sections.pos

/**
 * Kombo slotu: seçim üçün məhsul variantları.
 */
data class ComboSlot(val az: String, val en: String, val ru: String, val options: List<ComboItem>) {
    /**
     * Slot name follows the same language choice as combo and item titles.
     */
    fun name(lang: String): String = pickName(lang, az, en, ru)
}
