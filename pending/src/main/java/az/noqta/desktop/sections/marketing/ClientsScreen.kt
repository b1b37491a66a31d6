package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.rememberLoad
import kotlinx.coroutines.launch
import java.util.Locale

@Composable
fun ClientsScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    var info by remember { mutableStateOf<MktPanelInfo?>(null) }
    var segment by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    var cardId by remember { mutableStateOf<Int?>(null) }
    var historyOf by remember { mutableStateOf<Guest?>(null) }
    var editing by remember { mutableStateOf<Guest?>(null) }
    var deleting by remember { mutableStateOf<Guest?>(null) }
    val (state, reload) = rememberLoad(Unit) {
        // info is set as a side effect of loading. When load() returns null, the previously shown
        // info is kept.
        MktPanelInfo.load()?.let { info = it }
        Api.get("panel/guest-list")
    }
    // An unloaded or failed state gives an empty list, so the export and the group list are then
    // empty too.
    val allGuests: List<Guest> = state.loaded?.objs()?.map { Guest.of(it) } ?: emptyList()

    DPage(
        wt("nav_mkt_clients"), wt("guests_lead"),
        {
            DSearch(query, { query = it })
            DExportButton(
                "guests", listOf("Phone", "Name", "Visits", "Total Spent", "Avg. Check", "Loyalty", "Last Visit", "Birthday"),
                { allGuests.map { g ->
                    listOf(g.phone, g.name, g.visits.toString(), "%.2f".format(Locale.US, g.spent), "%.2f".format(Locale.US, g.avg),
                        loyaltyText(g, true),
                        g.lastVisit, g.birthday)
                } },
            )
        },
    ) {
        DLoad(state, reload) {
        }
    }

    // Each sheet is shown while its state is non-null. Dismissing it sets the state back to null.
    cardId?.let { GuestCardSheet(it, { cardId = null }, reload) }
    historyOf?.let { VisitsSheet(it, { historyOf = null }) }
    editing?.let { e ->
        // Distinct, sorted, non-blank group names of all loaded guests
        val groups = allGuests.map { it.group.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
        GuestEditSheet(e, groups, { editing = null }, reload)
    }
    deleting?.let { d ->
        DConfirm(wt("guest_delete_btn"), wt("guest_delete_confirm"), wt("guest_delete_btn"),
            true, { deleting = null },
            {
                // The confirm callback is not suspending, so the delete runs in the screen's
                // scope. That scope is cancelled when the screen leaves composition.
                scope.launch {
                    Api.delete("panel/guest-delete", mapOf("phone" to d.phone))
                    // The dialog closes and the list reloads only after the delete call returns.
                    deleting = null; reload()
                }
            })
    }
}



/**
 * Any unrecognised segment, including an empty one, is drawn gray.
 */
fun segmentColor(s: String): Color {
    return when (s) {
        "lapsed" -> NQ.orangeDark
        "birthday_soon" -> Color(0xFF8B5CF6)
        "regular" -> NQ.green
        else -> NQ.gray
    }
}
