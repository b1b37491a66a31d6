package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.DSheet
import com.google.gson.JsonObject

// The visit-history sheet for one guest: it loads the guest's visits and shows them
// as a table, a hint or a loader.
@Composable
internal fun VisitsSheet(g: Guest, onClose: () -> Unit) {
    // Null means still loading; an empty list means loaded with no visits.
    val visits = remember { mutableStateOf<List<JsonObject>?>(null) }
    // Keyed on the guest id, so opening the sheet for another guest restarts the load; the old
    // list stays on screen until the new request returns.
    LaunchedEffect(g.id) {
        val r = Api.post("panel/guest-visits", mapOf("guest_id" to g.id))
        // Any failure or a null result ends as an empty list rather than staying null, so a failed
        // request shows the "no history" hint instead of a loader that never goes away.
        visits.value = (r as? ApiResult.Ok)?.let { it.result?.objs() ?: emptyList() } ?: emptyList()
    }
    DSheet(wt("guest_history_btn") + " · " + g.shownName, onClose, width = 680.dp) {
        val v = visits.value
        // The fixed 120 dp box keeps the sheet from collapsing while the loader shows.
        if (v == null) Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.TopStart) { DLoading() }
        else if (v.isEmpty()) MktHint(wt("guest_history_none"))
        else MktTable(
            rows = v,
            cols = listOf(
                MktCol(wt("guest_history_col_date"), w = 1.2f) { visitDate(it) },
                MktCol(wt("guest_history_col_branch"), w = 1.2f) { visitBranch(it) },
                MktCol(wt("guest_history_col_amount"), w = 1f, end = true) { visitAmount(it) },
                MktCol(wt("guest_history_col_loyalty"), w = 1f, end = true) { visitLoyalty(it) },
            ),
        )
    }
}
