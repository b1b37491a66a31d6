/*
 * Renders the transfers list inside a column: an optional notice, then a titled section for
 * incoming and one for outgoing transfers, with cards laid out two per row. The class is itself
 * the composable lambda and holds the lists, state and callbacks passed in by its caller. Send,
 * delete and cancel go through transfersAct with a confirmation text, the shared confirm state,
 * the scope and the reload callback. Edit and receive only set the form or receive state.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope

/** Helper note plus an incoming/outgoing two-column grid with empty placeholders. */
internal class TransfersTransfersScreenClosure4x1x1(
    private val others: List<TrBranch>,
    private val incoming: List<Transfer>,
    private val outgoing: List<Transfer>,
    private val coroutineScope: CoroutineScope,
    private val reload: () -> Unit,
    private val confirm: MutableState<SConfirmReq?>,
    private val form: MutableState<Pair<Boolean, Transfer?>?>,
    private val receive: MutableState<Transfer?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Shown only when the list of other branches is empty; the sections below still render.
        if (others.isEmpty()) DNotice(wt("tr_one_branch"), false)
        // Each Triple carries the heading, the list and a direction string handed to TransferCard,
        // so both sections share one rendering path.
        for ((title, list, dir) in listOf(Triple(wt("tr_incoming"), incoming, "incoming"), Triple(wt("tr_outgoing"), outgoing, "outgoing"))) {
            Text(title, style = inter(16.sp, FontWeight.Bold, NQ.black))
            if (list.isEmpty()) {
                Text(wt("tr_none"), style = inter(13.sp, color = NQ.gray), modifier = Modifier.padding(vertical = 6.dp))
            } else {
                // chunked(2) turns five transfers into rows of 2, 2 and 1; each card's weight(1f)
                // splits the row width evenly.
                list.chunked(2).forEach { pair ->
                    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                        pair.forEach { t ->
                            TransferCard(t, dir,
                                Modifier.weight(1f),
                                onSend = { transfersAct(coroutineScope, reload, confirm, t, "send", wt("tr_send_confirm")) },
                                onEdit = { form.value = Pair(true, t) },
                                onDelete = { transfersAct(coroutineScope, reload, confirm, t, "delete", wt("tr_delete_confirm"), danger = true) },
                                onCancel = { transfersAct(coroutineScope, reload, confirm, t, "cancel", wt("tr_cancel_confirm"), danger = true) },
                                onReceive = { receive.value = t })
                        }
                        // Keep a lone card at half width
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
