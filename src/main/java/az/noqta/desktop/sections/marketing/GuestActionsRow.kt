/*
 * Renders a row of four icon buttons for one guest. Each click writes that guest, or its id for
 * the card button, into one of the caller's MutableState holders, so the caller decides what to
 * open.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContactPage
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ

@Composable
fun GuestActionsRow(
    g: Guest,
    cardId: MutableState<Int?>,
    historyOf: MutableState<Guest?>,
    editing: MutableState<Guest?>,
    deleting: MutableState<Guest?>,
) {
    Row {
        // Each click lambda is remembered with g as the key, so a new lambda is built only when
        // the guest changes.
        MktIcon(Icons.Outlined.ContactPage, wt("gcard_open"), onClick = remember(g) { { cardId.value = g.id } })
        MktIcon(Icons.Outlined.History, wt("guest_history_btn"), onClick = remember(g) { { historyOf.value = g } })
        MktIcon(Icons.Outlined.Edit, wt("guest_edit_btn"), onClick = remember(g) { { editing.value = g } })
        MktIcon(Icons.Outlined.Delete, wt("guest_delete_btn"), tint = NQ.red,
            onClick = remember(g) { { deleting.value = g } })
    }
}
