/*
 * Builds a colour-by-size lookup of cells from a clothing model. Its row and column lists cover
 * every size and colour that any cell uses.
 */
package az.noqta.desktop.shop

// ── Grid helpers ─────────────────────────────────────────────────────

data class ClothGrid(
    val sizes: List<String>,
    val colors: List<String>,
    private val map: Map<String, Map<String, ClothCell>>,
) {
    /** Tanımlı kombinasiya yoksa null — hüceyrə əlçatmazdır. */
    fun cell(color: String, size: String): ClothCell? = map[color]?.get(size)

    companion object {
        /**
         * Hüceyrələrdən bağlanmamış ölçü/rənglər də gridə dolsun ki, qeydələr
         * gözdən qaçmasın.
         */
        fun of(m: ClothModel): ClothGrid {
            // An empty size list becomes one blank size so the grid still has a column; colours
            // work the same way.
            val szs   = (m.sizes.ifEmpty { listOf("") }.toMutableList())
            val cols  = (m.colors.ifEmpty { listOf("") }.toMutableList())
            val map = mutableMapOf<String, MutableMap<String, ClothCell>>()
            for (c in m.cells) {
                // Sizes and colours found only on cells are appended in first-seen order, so sizes
                // [S, M] plus a cell sized L give [S, M, L].
                if (c.size !in szs) szs.add(c.size)
                if (c.color !in cols) cols.add(c.color)
                // A later cell with the same colour and size replaces the earlier one.
                map.getOrPut(c.color) { mutableMapOf() }[c.size] = c
            }
            return ClothGrid(szs, cols, map)
        }
    }
}
