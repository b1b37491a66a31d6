package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt

/**
 * Menu groups: GET `panel/menugroup-list`, save POST
 * `{id, name}` → `panel/menugroup-save`.
 */
object MGroups {
    var list: List<MGroup> by mutableStateOf(emptyList())
        private set

    suspend fun load() {
        val r = Api.get("panel/menugroup-list")
        if (r is ApiResult.Ok) list = objs(r.result).map { MGroup(i(it, "id"), s(it, "name")) }
    }

    /** Create/update, then return the saved group's canonical name (trimmed name
     * if the server returned nothing), or an error message. */
    suspend fun save(id: Int?, name: String): Pair<String?, String?> {
        // A blank id is sent as null; the name is trimmed before saving, so surrounding spaces
        // never reach the server.
        val r = when (val res = Api.post("panel/menugroup-save", mapOf("id" to id, "name" to name.trim()))) {
            is ApiResult.Ok -> res
            is ApiResult.Err -> return null to res.message
        }
        // Reloads before returning so options() and canonical() already see the new or renamed
        // group.
        load()
        val saved = s(obj(r.result), "name").ifBlank { name.trim() }
        return saved to null
    }

    /**
     * Select options: none + groups + the current value (if missing) +
     * an optional "new group" action (`withNew`).
     */
    fun options(current: String, withNew: Boolean = true): List<Pair<String, String>> = buildList {
        add("" to wt("mg_none"))
        list.forEach { add(it.name to it.name) }
        // Matching ignores case and surrounding spaces, so "Drinks " is not listed again beside
        // "drinks"; only a value with no match is appended as its own option.
        if (current.isNotBlank() && list.none { it.name.equals(current.trim(), true) }) add(current to current)
        if (withNew) add("\u0001new" to wt("mg_new"))
    }

    /** Canonical group name for a (possibly differently-cased) value. */
    fun canonical(v: String): String = list.firstOrNull { it.name.equals(v.trim(), true) }?.name ?: v
}
