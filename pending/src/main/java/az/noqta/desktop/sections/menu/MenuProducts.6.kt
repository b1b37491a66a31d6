package az.noqta.desktop.sections.menu

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

fun rows(
    search: MutableState<String>,
    catFilter: MutableState<String>,
    lowOnly: MutableState<Boolean>,
    sort: MutableState<MSort>,
    freshIds: MutableState<List<String>>,
    d: MenuData,
): List<MItem> {
    val q = searchValue(search).trim().lowercase()
    // A category filter matches that category and its direct children only; grandchildren are not
    // included. "0" is handled per item instead.
    val catIds: Set<String>? = if (catFilterValue(catFilter).isNotEmpty() && catFilterValue(catFilter) != "0") {
        val direct = d.cats.filter { it.parentId.toString() == catFilterValue(catFilter) }.map { it.id }
        (listOf(catFilterValue(catFilter)) + direct).toSet()
    } else null

    var out = d.items.filter { m ->
        if (lowOnlyValue(lowOnly) && !m.lowMargin && !PlanStore.info.hidden(".menu-lowmargin-filter")) return@filter false
        // Filter "0" keeps only items without a known category
        if (catFilterValue(catFilter) == "0" && m.categoryId.isNotEmpty() && m.categoryId != "0" && !d.cats.none { it.id == m.categoryId }) return@filter false
        if (catIds != null && m.categoryId !in catIds) return@filter false
        if (q.isNotEmpty()) {
            // Fields are joined with spaces, so a query containing a space can match across the
            // end of one field and the start of the next.
            val hay = listOf(m.titleAz, m.titleEn, m.titleRu, m.compAz, m.compEn, m.compRu, m.barcode, m.department).joinToString(" ").lowercase()
            if (q !in hay) return@filter false
        }
        true
    }

    // A negative column means no user sort, which lets the fresh-item ordering apply.
    if (sortValue(sort).col >= 0) {
        val s = sortValue(sort)
        val cmp: Comparator<MItem> = when (s.col) {
            1 -> Comparator { a, b -> a.title.lowercase().compareTo(b.title.lowercase()) }
            2 -> Comparator { a, b -> MCats.label(a.categoryId, d.cats).lowercase().compareTo(MCats.label(b.categoryId, d.cats).lowercase()) }
            3 -> Comparator { a, b -> a.price.compareTo(b.price) }
            // A missing margin counts as -1e6, so it sorts below any real margin when ascending.
            4 -> Comparator { a, b -> (a.marginPct ?: -1e6).compareTo(b.marginPct ?: -1e6) }
            5 -> Comparator { a, b -> a.department.lowercase().compareTo(b.department.lowercase()) }
            6 -> Comparator { a, b -> a.statusSort.compareTo(b.statusSort) }
            else -> Comparator { _, _ -> 0 }
        }
        out = out.sortedWith(if (s.asc) cmp else cmp.reversed())
    } else if (freshIdsValue(freshIds).isNotEmpty()) {
        // Freshly added items come first, in the order they were added
        val rank = freshIdsValue(freshIds).withIndex().associate { (i, id) -> id to i }
        // sortedWith is stable, so items not in freshIds share Int.MAX_VALUE and keep their
        // original order after the fresh ones.
        out = out.sortedWith(Comparator { a, b -> (rank[a.id] ?: Int.MAX_VALUE).compareTo(rank[b.id] ?: Int.MAX_VALUE) })
    }
    return out
}

fun toggleStock(scope: CoroutineScope, tick: MutableState<Int>, m: MItem): Job = scope.launch {
    when (val r = Api.post("panel/menu-stock-toggle", mapOf("id" to m.id))) {
        is ApiResult.Ok -> reload(tick)
        is ApiResult.Err -> Toast.show(r.message.ifBlank { wt("menu_mark_stock_failed") })
    }
}

private fun manageGroupsValue(manageGroups: MutableState<Boolean>) = manageGroups.value

private fun setManageGroupsValue(manageGroups: MutableState<Boolean>, value: Boolean) {
    manageGroups.value = value
}
