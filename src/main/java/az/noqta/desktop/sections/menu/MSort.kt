package az.noqta.desktop.sections.menu

/**
 * Sıralama vəziyyəti: [col] — rows-da sütun indeksi, −1 isə heç nə.
 * Cycle: −1 → ↑ artan → ↓ azalan → −1.
 */
data class MSort(val col: Int = -1, val asc: Boolean = true) {
    /**
     * Clicking a new column starts ascending; clicking the same column turns ascending into
     * descending, then descending back to unsorted.
     */
    fun click(i: Int): MSort = when {
        col != i -> MSort(i, true)
        asc -> MSort(i, false)
        else -> MSort()
    }
}
