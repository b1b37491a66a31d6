package az.noqta.desktop.sections.stock

import az.noqta.desktop.core.wt

// Groups stock rows by category. A filter other than "all" gives a single unnamed group
// of the rows whose category id matches it; otherwise each category gets its own group,
// rows with an unknown category go into a "none" group, and empty groups are dropped.
fun stockCatGroups(
    rows: List<SStockRow>,
    cats: List<SStockCat>,
    filter: String
): List<Pair<String?, List<SStockRow>>> {
    if (filter != "all") {
        // Ids are compared as strings; this group is kept even when nothing matches.
        return listOf(Pair(null, rows.filter { it.catId.toString() == filter }))
    }
    // With no categories, all rows form one unnamed group, returned even when empty.
    if (cats.isEmpty()) return listOf(null to rows)
    val knownCatIds = cats.map { it.id }.toSet()
    val catGroups = cats.map { cat ->
        cat.name to rows.filter { cat.id == it.catId }
    }
    val uncat = rows.filter { it.catId !in knownCatIds }
    return (catGroups + (wt("stockcat_none") to uncat)).filter { it.second.isNotEmpty() }
}
