/*
 * Renders a monitoring panel as a composable lambda that takes a JSON element it does not use,
 * building everything from the captured data object, error list and two shared state lists. A
 * scroll holds three sections: site uptime checks, server health tiles for the database, disk and
 * crons, and error cards. Tiles are triples of nullable status, label and detail, handed to
 * TileGrid. Error cards read the done and open lists for their state, and resolving an error posts
 * to the API and adds its id to done on success.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.present
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * done and open are snapshot state lists shared with the caller, so adding or removing ids here
 * triggers recomposition.
 */
internal class JournalMonitoringMonitoringScreenClosure4x1(
    private val data: JsonObject?,
    private val errors: List<JsonObject>,
    private val done: SnapshotStateList<Int>,
    private val open: SnapshotStateList<Int>,
    private val scope: CoroutineScope,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    @Composable
    override fun invoke(element: JsonElement) {
        DScroll(
            Modifier,
            12.dp,
        ) {
            Text(wt("mon_sites"), style = inter(16.sp, FontWeight.SemiBold, NQ.black))
            val up = data?.o("uptime")
            val checks = up?.let { o ->
                o.os("checks").map { c ->
                    val okUp = c.b("ok")
                    val label = c.s("name")
                    // A failing check shows its error text, or the HTTP code when the text is
                    // blank; for example, ok false, error "" and code 503 gives "HTTP 503".
                    val detail = if (okUp) "${c.i("ms")} ms" else c.s("error").ifBlank { "HTTP ${c.i("code")}" }
                    // Every check gets the single "at" time of the uptime block, passed through
                    // bakuFromUtc.
                    Triple(okUp, label, "$detail · ${bakuFromUtc(o.s("at"))}")
                }
            } ?: emptyList()
            if (checks.isEmpty()) {
                SetHint(wt("mon_no_uptime"))
            } else {
                TileGrid(checks)
            }

            Text(wt("mon_server"), style = inter(16.sp, FontWeight.SemiBold, NQ.black))
            // A missing health block falls back to an empty object, so the lookups below run on it
            // instead of on null.
            val h: JsonObject = data?.o("health") ?: JsonObject()
            val dbOk = h.b("db")
            val freeMb = if (present(h, "disk_free_mb")) h.d("disk_free_mb") else null
            // The status is null when disk_free_mb is absent, otherwise true above 1024 MB; 2560
            // MB gives true and "2.5 GB", with Locale.US keeping a dot separator.
            val diskTile = Triple(freeMb?.let { it > 1024.0 }, wt("mon_disk"), freeMb?.let { "%.1f GB".format(Locale.US, it / 1024) } ?: "—")
            val tiles = mutableListOf(
                Triple(dbOk, wt("mon_db"), if (dbOk) "OK" else wt("mon_down")),
                diskTile,
            )
            val cr = h.o("crons")
            // Sorted keys keep the cron tiles in a stable order.
            for (name in cr.keySet().sorted()) {
                val c = cr.o(name)
                val age = if (present(c, "age")) c.i("age") else null
                // A cron with no age gets a null status instead of its ok flag.
                tiles.add(Triple(age?.let { c.b("ok") }, "cron · $name", "${wt("mon_last_run")}: " + ago(age)))
            }
            TileGrid(tiles)

            Text(wt("mon_errors"), style = inter(16.sp, FontWeight.SemiBold, NQ.black))
            if (errors.isEmpty()) Text(wt("mon_no_errors"), style = inter(13.5.sp, color = NQ.gray))
            for (e in errors) {
                val id = e.i("id")
                // An error counts as resolved if the server marks it or if a resolve call
                // succeeded here.
                val resolved = e.i("resolved") == 1 || done.contains(id)
                val isOpen = open.contains(id)
                ErrorCard(
                    e,
                    resolved,
                    isOpen,
                    remember(id) { { if (open.contains(id)) open.remove(id) else open.add(id) } },
                    remember(scope, id) {
                        {
                            scope.launch {
                                // On Err a toast shows the message and done is left unchanged.
                                when (val r = Api.post("panel/monitor-resolve", mapOf("id" to id))) {
                                    is ApiResult.Err -> Toast.show(r.message)
                                    is ApiResult.Ok -> done.add(id)
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}
