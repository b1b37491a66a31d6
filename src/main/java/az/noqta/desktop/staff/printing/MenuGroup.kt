package az.noqta.desktop.staff.printing

import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt

/**
 * A menu item's free-text display group, used to filter categories by
 * group chips.
 */
object MenuGroup {
    /** Synthetic key for items without a display_group (the default bucket). */
    const val NONE = "__no_group__"

    /** Normalise a raw (nullable / padded) group to a stable, trimmed key. */
    fun keyOf(group: String?): String {
        // Blank and whitespace-only groups fall into NONE along with null.
        val g = group?.trim()
        return if (g.isNullOrEmpty()) NONE else g
    }

    /** Human title for the ticket. NONE → the default-department name. */
    fun ticketTitle(key: String): String = if (key == NONE) tr("runner_default_department") else key

    /** Chip label: NONE → the i18n "no group". */
    fun chipTitle(key: String): String = if (key == NONE) wt("mg_none") else key

    /** Trimmed, case-insensitive equality. */
    fun same(a: String, b: String): Boolean = a.trim().equals(b.trim(), ignoreCase = true)

    /**
     * Whether [key] is among the selected groups — trimmed, case-insensitive.
     * NONE also matches a selected default-department name. An empty selection
     * matches everything.
     */
    fun matches(selected: List<String>, key: String): Boolean {
        if (selected.isEmpty()) return true
        if (selected.any { same(it, key) }) return true
        // This lets a saved selection that holds the translated default-department name still
        // match items with no group.
        if (key == NONE && selected.any { same(it, tr("runner_default_department")) }) return true
        return false
    }

    /**
     * The chip strip: the distinct groups from all three sources, NONE first,
     * then A→Z. Dedup is trim+case-insensitive.
     */
    fun chips(listed: List<String>, menu: List<String>, selected: List<String>): List<String> {
        val named = ArrayList<String>()
        // The selected entries are included so a selected group stays visible as a chip even when
        // no listed or menu item has it.
        for (g in (listed + menu + selected).map { it.trim() }) {
            if (g.isEmpty() || g == NONE) continue
            // The first spelling met wins, so the listed source decides the casing over menu and
            // selected.
            if (named.none { same(it, g) }) named.add(g)
        }
        return listOf(NONE) + named.sortedWith(String.CASE_INSENSITIVE_ORDER)
    }
}
