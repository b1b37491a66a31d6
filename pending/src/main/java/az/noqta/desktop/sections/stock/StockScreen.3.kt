package az.noqta.desktop.sections.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.pos.PosChoice
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DSheet
import kotlinx.coroutines.launch

@Composable
private fun StockCatBar(model: StockModel, rows: List<SStockRow>, onConfirm: (SConfirmReq) -> Unit) {
    val scope = androidx.compose.runtime.rememberCoroutineScope()
    var namingCat by remember { mutableStateOf<SStockCat?>(null) }
    var adding by remember { mutableStateOf(false) }
    val cur = model.catFilter
    val known = model.cats.map { it.id }.toSet()
    androidx.compose.foundation.layout.FlowRow(
        modifier = Modifier.padding(bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // catFilter holds "all", "0" or a category id as text.
        PosChoice("${wt("stockcat_all")} · ${rows.size}", cur == "all", onClick = { model.catFilter = "all" })
        for (c in model.cats) {
            val count = rows.count { it.catId == c.id }
            PosChoice("${c.name} · $count", cur == c.id.toString(), onClick = { model.catFilter = c.id.toString() })
        }
        // The uncategorized chip only appears once categories exist.
        if (model.cats.isNotEmpty()) {
            // "0" selects rows whose category is not among the known ones
            val noCat = rows.count { it.catId !in known }
            PosChoice("${wt("stockcat_none")} · $noCat", cur == "0", onClick = { model.catFilter = "0" })
        }
        DButton(text = wt("stockcat_add"), onClick = { adding = true })
        // Rename and delete show only when the filter is a real category, never for "all" or "0".
        model.cats.find { it.id.toString() == cur }?.let { cat ->
            DButton(text = wt("stockcat_rename"), icon = Icons.Outlined.Edit, onClick = { namingCat = cat })
            DButton(
                text = wt("stockcat_delete"), icon = Icons.Outlined.Delete,
                onClick = {
                    onConfirm(
                        SConfirmReq(
                            title = wt("stockcat_delete"),
                            message = wt("stockcat_delete_confirm", cat.name),
                            confirmLabel = wt("stockcat_delete"),
                            danger = true
                        ) {
                            scope.launch {
                                // Items are detached from the category before the category row is
                                // deleted, so no stock item is left pointing at a removed id.
                                model.store.update("wa_stock_items", mapOf("cat_id" to null)).eq("cat_id", cat.id).execute()
                                model.store.delete("stock_categories").eq("id", cat.id).execute()
                                // The filter is reset before reloading, so the reload never
                                // queries the deleted category's id.
                                if (model.catFilter == cat.id.toString()) model.catFilter = "all"
                                model.raw = model.fetcher.loadStockPaged(model.page, annica.waSettingsNow(), model.catFilter, model.query)
                            }
                        }
                    )
                }
            )
        }
    }
    if (adding || namingCat != null) {
        // Keyed on namingCat, so picking another category to rename re-seeds the field with that
        // name; adding starts empty.
        var name by remember(namingCat) { mutableStateOf(namingCat?.name ?: "") }
        var busy by remember { mutableStateOf(false) }
        var err by remember { mutableStateOf<String?>(null) }
        DSheet(
            title = wt("stockcat_name_prompt"),
            onDismiss = { adding = false; namingCat = null },
            onConfirm = {
                val n = name.trim()
                if (n.isBlank()) return@DSheet
                scope.launch {
                    busy = true; err = null
                    try {
                        // A set namingCat means rename; otherwise the sheet is adding a new
                        // category.
                        if (namingCat != null) {
                            model.store.update("stock_categories", mapOf("name" to n))
                                .eq("id", namingCat!!.id).execute()
                        } else {
                            model.store.insert(
                                "stock_categories",
                                mapOf("name" to n, "sort_order" to model.cats.size)
                            ).execute()
                        }
                        // The sheet closes only after a successful write; on failure it stays open
                        // showing err.
                        namingCat = null; adding = false
                        model.raw = model.fetcher.loadStockPaged(model.page, annica.waSettingsNow(), model.catFilter, model.query)
                    } catch (e: Exception) {
                        err = e.message ?: wt("saved_err")
                    } finally {
                        busy = false
                    }
                }
            },
            width = 420.dp, busy = busy,
            confirmEnabled = name.isNotBlank(), error = err,
            content = { DField(wt("stockcat_name_prompt"), name, { name = it.take(60) }) }
        )
    }
}
