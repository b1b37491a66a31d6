/*
 * Filters guests by the selected segment and the search text, then passes both the full and the
 * filtered lists to ClientsScreenGuestRows inside a scroll.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import az.noqta.desktop.ui.kit.DScroll

@Composable
internal fun ClientsScreenGuestList(
    list: List<Guest>,
    query: MutableState<String>,
    segment: MutableState<String>,
    info: MutableState<MktPanelInfo?>,
    cardId: MutableState<Int?>,
    historyOf: MutableState<Guest?>,
    editing: MutableState<Guest?>,
    deleting: MutableState<Guest?>
) {
    val q = query.value.trim().lowercase()
    // Digits-only form of the query, matched against phone numbers.
    val qd = q.filter { it.isDigit() }
    // The segment filter runs first, and an empty query then keeps every remaining guest.
    val rows = list.filter { g ->
        if (segment.value.isNotEmpty() && !g.segments.contains(segment.value)) return@filter false
        if (q.isEmpty()) return@filter true
        // For the query "050 12", names and groups must contain it literally, while phones must
        // contain "05012"; letter-only queries never test phones.
        g.name.lowercase().contains(q) || g.group.lowercase().contains(q) ||
            (qd.isNotEmpty() && g.phone.contains(qd))
    }
    DScroll(spacing = 12.dp) {
        ClientsScreenGuestRows(list, rows, segment, info, cardId, historyOf, editing, deleting)
    }
}
