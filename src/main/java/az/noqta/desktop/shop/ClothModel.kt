/*
 * Clothing model with localized titles and variant cells, from which it derives total stock and a
 * grid.
 */
package az.noqta.desktop.shop

import kotlin.math.max

// ── Model ────────────────────────────────────────────────────────────

data class ClothModel(
    val id: Int,
    val titles: Map<String, String>,
    val image: String = "",
    val sizes: List<String> = emptyList(),
    val colors: List<String> = emptyList(),
    val cells: List<ClothCell> = emptyList(),
) {
    /**
     * Falls back from the requested language to the first non-blank of az, ru, en, then to an
     * empty string.
     */
    fun title(lang: String): String =
        titles[lang]?.takeIf { it.isNotBlank() }
            ?: listOf("az", "ru", "en").firstNotNullOfOrNull { l ->
                titles[l]?.takeIf { it.isNotBlank() }
            }
            ?: ""

    /**
     * Negative quantities count as zero, so cells with qty -2 and 5 give stock 5.
     */
    val stock: Double get() = cells.sumOf { max(0.0, it.qty) }
    fun grid(): ClothGrid = ClothGrid.of(this)
}
