/*
 * Renders one banquet as a card in the caller's column: a 4dp-spaced info block built from the
 * banquet's fields, then a wrapping row of actions. Text comes from Banquets and PosLabels helpers
 * and from wt lookups. The coroutine scope, dialog state and tick counter are not read here and
 * pass straight through to BanquetActions.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn

import kotlinx.coroutines.CoroutineScope

/**
 * One banquet in the open tab. An info block (mark, title, meta, deposit,
 * note, lines) followed by a wrapping row of actions.
 */
@Composable
internal fun ColumnScope.BanquetCard(
    banquet: Banquet,
    scope: CoroutineScope,
    dlg: MutableState<BqDlg?>,
    tick: MutableState<Int>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        BanquetMark(banquet)

        Text(banquet.title, style = inter(15.sp, FontWeight.Bold, NQ.black))
        // Compact meta row — guests · total · order type · on-kitchen flag · author.
        val meta = listOfNotNull(
            banquet.guests.takeIf { it > 0 }?.let { "${wt("bq_guests")}: $it" },
            moneyAzn(banquet.total),
            PosLabels.type(banquet.orderType).takeIf { banquet.orderType != "dine_in" },
            if (banquet.kitchenSent) wt("bq_on_kitchen") else null,
            banquet.createdBy.takeIf { it.isNotBlank() }?.let { "${wt("bq_by")} $it" },
        )
        // Each null piece drops out before joining. With zero guests, dine_in, no kitchen send and
        // a blank author, only the formatted total remains, so no separator appears.
        Text(meta.joinToString(" · "), style = inter(12.5.sp, color = NQ.gray))
        // The badge appears only when the prepaid amount is above zero.
        if (banquet.prepaid > 0.0) {
            PrepayBadge(Banquets.prepayText(banquet))
        }
        if (banquet.note.isNotBlank()) {
            Text(banquet.note, style = inter(13.sp, color = NQ.black))
        }
        // An empty item list still emits this Text, as an empty row.
        Text(
            banquet.items.joinToString(", ") { Banquets.lineText(it) },
            style = inter(12.5.sp, color = NQ.text2),
        )
    }

    // ── Actions ─────────────────────────────────────────────────────
    // One flat row in a wrapping flow.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Whatever these actions do with scope, dlg and tick happens inside BanquetActions.
        BanquetActions(banquet, scope, dlg, tick)
    }

}
