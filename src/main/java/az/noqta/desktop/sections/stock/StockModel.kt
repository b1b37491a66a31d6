/*
 * Holds the Compose-observable stock screen state for one branch and fills it from panel endpoints
 * through Api, running each loader in the supplied scope. loadAll starts seven loaders as separate
 * coroutines, so they finish in any order and none waits on another. reload refreshes only stock,
 * expiry and autostop, one after another. Most loaders leave the current value untouched when a
 * request fails. The selected warehouse in wh and the expiry window in expDays shape the next
 * stock and expiry queries.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.Prefs
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StockModel(val branchId: Int, internal val scope: CoroutineScope) {
    /**
     * Starts as Loading, and loadStock replaces it with Loaded or Failed.
     */
    var rows by mutableStateOf<Loadable<List<SStockRow>>>(Loadable.Loading)
    var whs by mutableStateOf<List<SWh>>(emptyList())
    /**
     * The selected warehouse id is kept as text. Empty means loadStock sends no warehouse filter,
     * and currentWh reads an empty or non-numeric value as 0.
     */
    var wh by mutableStateOf("")
    var autostop by mutableStateOf<SAutostop?>(null)
    var autostopBusy by mutableStateOf(false)
    /**
     * Stays null until the first successful expiry load, which separates "not loaded yet" from an
     * empty result.
     */
    var expiry by mutableStateOf<List<SExpiry>?>(null)
    /**
     * Restored from the saved preference, and a missing or non-numeric value gives 2 days.
     */
    var expDays by mutableStateOf(Prefs.str("nqExpiryDays")?.toIntOrNull() ?: 2)
    var ings by mutableStateOf<List<SIng>>(emptyList())
    var productions by mutableStateOf<List<SProduction>>(emptyList())
    var cats by mutableStateOf<List<SStockCat>>(emptyList())
    var catFilter by mutableStateOf("all")                     // "all" | "0" (təyin edilməyib) | id

    suspend fun loadCats() {
        (Api.get("panel/stockcat-list") as? ApiResult.Ok)?.let { r ->
            cats = objs(r.result).map { SStockCat(i(it, "id"), s(it, "name")) }
            // After a refresh, a filter that points at a category id no longer in the list is
            // reset to "all", so the view is not left filtered to a category that is gone. The
            // "all" and "0" filters are always kept.
            if (catFilter != "all" && catFilter != "0" && cats.none { it.id.toString() == catFilter }) catFilter = "all"
        }
    }

    /** Sətri göstərilən kateqoriyaya təyin edir (fonda işləyir). */
    fun assignCat(row: SStockRow, catId: Int) { scope.launch(block = StockModelAssignCatClosure(row, catId, this)) }

    val currentWh get() = wh.toIntOrNull() ?: 0
    /**
     * Maps warehouse id to name, and if an id repeats, the later entry wins.
     */
    val whNames get() = whs.associate { it.id to it.name }

    fun loadAll() {
        scope.launch { loadWh() }
        scope.launch { loadStock() }
        scope.launch { loadAutostop() }
        scope.launch { loadExpiry() }
        scope.launch { loadIngs() }
        scope.launch { loadProductions() }
        scope.launch { loadCats() }
    }

    suspend fun loadStock() {
        val q = mutableMapOf<String, Any>("branch_id" to branchId)
        if (wh.isNotEmpty()) q["warehouse_id"] = wh
        // On error, rows that are already loaded stay on screen. Failed with the server message
        // appears only when there was nothing loaded to keep.
        rows = when (val r = Api.get("panel/stock-list", q)) {
            is ApiResult.Ok -> Loadable.Loaded(objs(r.result).map(SStockRow::of))
            is ApiResult.Err -> if (rows is Loadable.Loaded) rows else Loadable.Failed(r.message)
        }
    }
    suspend fun loadWh() {
        (Api.get("panel/warehouse-list", mapOf("branch_id" to branchId)) as? ApiResult.Ok)
            ?.let { whs = objs(it.result).map(SWh::of) }
    }

    suspend fun loadAutostop() {
        (Api.get("panel/autostop-get", mapOf("branch_id" to branchId)) as? ApiResult.Ok)?.let { autostop = parseAutostop(obj(it.result)) }
    }
    private fun parseAutostop(o: JsonObject) = SAutostop(b(o, "enabled"),
        os(o, "stopped").map { Triple(i(it, "id"), s(it, "title"), s(it, "ingredient")) })
    /**
     * autostopBusy is raised before the coroutine starts and lowered after either outcome, so it
     * covers the whole save.
     */
    fun setAutostop(on: Boolean) {
        autostopBusy = true
        scope.launch {
            // The flag is sent as "1" or "0". On success the returned state replaces autostop,
            // while on error only a toast is shown and autostop keeps its old value.
            when (val r = Api.post("panel/autostop-save", mapOf("branch_id" to branchId, "enabled" to if (on) "1" else "0"))) {
                is ApiResult.Ok -> autostop = parseAutostop(obj(r.result))
                is ApiResult.Err -> Toast.show(r.message)
            }
            autostopBusy = false
        }
    }

    suspend fun loadExpiry() {
        (Api.get("panel/expiry-list", mapOf("branch_id" to branchId, "days" to expDays)) as? ApiResult.Ok)
            ?.let { expiry = objs(it.result).map { o -> SExpiry(i(o, "ingredient_id"), s(o, "name"), s(o, "unit"),
                i(o, "warehouse_id"), s(o, "warehouse"), d(o, "qty"), s(o, "expires"), s(o, "lot_no"), b(o, "expired"), d(o, "cost")) } }
    }
    /**
     * The value is clamped to 0..60 before saving, so 90 becomes 60 and -3 becomes 0. The clamped
     * number is what gets persisted and used for the reload.
     */
    fun changeExpDays(d: Int) { expDays = d.coerceIn(0, 60); Prefs.put("nqExpiryDays", expDays.toString()); scope.launch { loadExpiry() } }

    suspend fun loadIngs() { (Api.get("panel/ingredient-list") as? ApiResult.Ok)?.let { ings = objs(it.result).map(SIng::of) } }
    suspend fun loadProductions() {
        (Api.get("panel/production-list", mapOf("branch_id" to branchId)) as? ApiResult.Ok)
            ?.let {
                // This local helper builds both the produced items and the consumed items of each
                // production.
                fun items(a: List<JsonObject>) = a.map { x -> SProdItem(s(x, "name"), s(x, "unit"), d(x, "qty"), d(x, "cost")) }
                productions = objs(it.result).map { o -> SProduction(i(o, "id"), s(o, "status"), s(o, "warehouse"),
                    s(o, "created"), s(o, "by"), s(o, "cancelled_at"), items(os(o, "items")), items(os(o, "consumed"))) }
            }
    }

    /**
     * All three loads run in order inside one coroutine, so each request waits for the previous
     * one to finish.
     */
    fun reload() { scope.launch { loadStock(); loadExpiry(); loadAutostop() } }
}
