/*
 * Renders the clients screen body inside a column: a segment filter bar, then either an
 * empty-state card or a sortable, clickable table of guests. The caller owns every MutableState
 * passed in. This code only writes to them from filter selection, row clicks, cells and
 * context-menu items, so the caller decides what each write opens. The empty check reads list
 * while the table shows rows, so when list has guests but rows has none, an empty table is shown
 * rather than the empty card.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Scrollable body of the clients screen: segment filter plus the guests table.
@Composable
internal fun ColumnScope.ClientsScreenContent(
    // ── data + UI state (read/written by the lambdas) ──
    list: List<Guest>,
    rows: List<Guest>,
    segment: MutableState<String>,
    info: MutableState<MktPanelInfo?>,
    cardId: MutableState<Int?>,
    historyOf: MutableState<Guest?>,
    editing: MutableState<Guest?>,
    deleting: MutableState<Guest?>,
    // opens the Apple (false) or Google (true) wallet pass of a guest
    wallet: (Guest, Boolean) -> Unit,
) {
    // Selecting an item stores the first element of its pair in segment. The second element is
    // only the localized label shown on the bar.
    MktSegment(
        items = listOf(
            "" to az.noqta.desktop.core.wt("guests_filter_all"),
            "new" to az.noqta.desktop.core.wt("guests_filter_new"),
            "regular" to az.noqta.desktop.core.wt("guests_filter_regular"),
            "lapsed" to az.noqta.desktop.core.wt("guests_filter_lapsed"),
            "birthday_soon" to az.noqta.desktop.core.wt("guests_filter_birthday")
        ),
        selected = segment.value,
        onSelect = { segment.value = it }
    )
    if (list.isEmpty()) {
        MktCard(
            content = { ClientsScreenEmptyContent() }
        )
    } else {
        // In the progress column the sort key is points * 1000 + stamps: 2 points and 5 stamps
        // give 2005, which sorts above 1 point and 999 stamps (1999). Points therefore dominate,
        // and stamps only break ties while they stay below 1000. Names sort lowercased so letter
        // case does not split the order. The segments, wallet and actions columns get no sortBy.
        MktTable(
            rows = rows,
            columns = listOf(
                MktCol(
                    label = az.noqta.desktop.core.wt("guests_col_phone"),
                    weight = 1.3f,
                    sortBy = { it.phone },
                    content = { ClientsScreenPhoneCell(it) }
                ),
                MktCol(
                    label = az.noqta.desktop.core.wt("guests_col_name"),
                    weight = 1.7f,
                    sortBy = { it.name.lowercase() },
                    content = { ClientsScreenNameCell(it) }
                ),
                MktCol(
                    label = az.noqta.desktop.core.wt("guests_col_visits"),
                    weight = 0.6f,
                    end = true,
                    sortBy = { it.visits },
                    content = { ClientsScreenVisitsCell(it) }
                ),
                MktCol(
                    label = az.noqta.desktop.core.wt("guests_col_spent") + " / " + az.noqta.desktop.core.wt("guests_col_avg"),
                    weight = 1.3f,
                    end = true,
                    sortBy = { it.spent },
                    content = { ClientsScreenSpentCell(it) }
                ),
                MktCol(
                    label = az.noqta.desktop.core.wt("guests_col_progress"),
                    weight = 0.8f,
                    end = true,
                    sortBy = { it.points * 1000 + it.stamps },
                    content = { ClientsScreenInfoContent(it, info) }
                ),
                MktCol(
                    label = az.noqta.desktop.core.wt("guests_col_segments"),
                    weight = 1.2f,
                    content = { ClientsScreenSegmentsCell(it) }
                ),
                MktCol(
                    label = az.noqta.desktop.core.wt("guests_col_last_visit"),
                    weight = 1.1f,
                    sortBy = { it.lastVisit },
                    content = { ClientsScreenLastVisitCell(it) }
                ),
                MktCol(
                    label = "Wallet",
                    weight = 0.7f,
                    content = { ClientsScreenWalletContent(it) }
                ),
                MktCol(
                    label = az.noqta.desktop.core.wt("guests_col_actions"),
                    weight = 1.3f,
                    end = true,
                    content = { ClientsScreenActionsContent(it, cardId, historyOf, editing, deleting) }
                )
            ),
            sizer = 6,
            clickable = true,
            onRowClick = { g -> cardId.value = g.id },
            rowContextMenu = { g ->
                buildList {
                    // A row click and this first menu item both set cardId to the guest's id, so
                    // both open the same card.
                    add(
                        menuItem(az.noqta.desktop.core.wt("gcard_open")) { cardId.value = g.id }
                    )
                    add(
                        menuItem(az.noqta.desktop.core.wt("guest_history_btn")) { historyOf.value = g }
                    )
                    add(
                        menuItem(az.noqta.desktop.core.wt("guest_edit_btn")) { editing.value = g }
                    )
                    // The two wallet entries appear only for guests with a non-empty passSerial.
                    // Other guests get a menu of four items: open card, history, edit and delete.
                    if (g.passSerial.isNotEmpty()) {
                        add(
                            menuItem(az.noqta.desktop.core.wt("guest_wallet_link_text")) {
                                // false asks the caller for the Apple wallet pass, following the
                                // parameter's own comment.
                                wallet(g, false)
                            }
                        )
                        add(
                            menuItem(az.noqta.desktop.core.wt("guest_google_wallet_link_text")) {
                                // true asks the caller for the Google wallet pass.
                                wallet(g, true)
                            }
                        )
                    }
                    // Nothing is deleted here. The guest is handed to the caller through deleting,
                    // which decides how deletion proceeds.
                    add(
                        menuItem(az.noqta.desktop.core.wt("guest_delete_btn")) { deleting.value = g }
                    )
                }
            }
        )
    }
}
