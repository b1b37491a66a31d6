package az.noqta.desktop.staff.printing

import java.util.UUID

/**
 * Bir printer profili (JSON-da saxlanır). Hər profil bir fiziki printer-i təmsil edir.
 *
 * Routing semantikası:
 *  - [takes]: çek növü üçün çap edirmi.
 *  - [takesGroup]: mətbəx çeki üçün — qrup bu printer-də varmı.
 */
data class PrinterConfig(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    /** Bağlantı növü, default "lan". */
    val type: String = "lan",
    val address: String = "",
    val port: Int = 9100,
    val paperMm: Int = 80,
    val precheck: Boolean = false,
    val runner: Boolean = false,
    /** Yemək qrupları (MenuGroup id-ləri). */
    val departments: List<String> = emptyList(),
    /**
     * Order type filter — `null` və ya boş list = bütün tiplər.
     */
    val orderTypes: List<String>? = null,
    /** Printer dili; `null` → "escpos". */
    val language: String? = null,
    /** Bu printer etiket printer-idir. */
    val labels: Boolean = false,
    /** Etiket ölçüsü (mm); 0 → default. */
    val labelW: Int = 0,
    val labelH: Int = 0,
) {
    /**
     * A null language falls back to "escpos", so older profiles without the field still print.
     */
    val lang: String get() = language ?: "escpos"
    /**
     * A zero or negative label size falls back to 40 x 30 mm.
     */
    val labelWmm: Int get() = if (labelW > 0) labelW else 40
    val labelHmm: Int get() = if (labelH > 0) labelH else 30

    /**
     * Bu printer `orderType` üçün çap alır?
     * - `orderTypes` boş/null → hər tipə qəbul (default)
     * - `orderTypes` var → yalnız bu siyahıdakı tiplərdən
     */
    fun takes(orderType: String?): Boolean {
        val list = orderTypes
        // A missing or empty filter accepts every order type.
        if (list.isNullOrEmpty()) return true
        val t = orderType
        // An order with no type or a blank type is never rejected, even when a filter is set.
        if (t.isNullOrBlank()) return true   // bilinməyən tip → rədd etmə
        return list.contains(t)
    }

    /** Bu qrup üçün çap edirmi? Delegat → [MenuGroup.matches]. */
    fun takesGroup(group: String): Boolean = MenuGroup.matches(departments, group)
}
