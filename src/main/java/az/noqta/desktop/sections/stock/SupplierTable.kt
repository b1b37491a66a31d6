/*
 * Renders a list of suppliers as a rounded, bordered table under a sortable header. The rows are
 * drawn in the order given, and header clicks only write the shared sort column and direction
 * states. Clicking a row or its book button writes the supplier into the card state. The edit
 * button writes a (true, supplier) pair into the edit state, and the delete button hands the
 * supplier to askDelete with the scope, reload callback and confirm state.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.MenuBook
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Col
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import kotlinx.coroutines.CoroutineScope

/**
 * Supplier table: a sortable header and one row per supplier. Row click opens the account card;
 * the action buttons open the card, edit or delete the supplier.
 */
@Composable
internal fun ColumnScope.SupplierTable(rows: List<SSupplier>, sort: MutableState<Int>, asc: MutableState<Boolean>, card: MutableState<SSupplier?>, scope: CoroutineScope, reload: () -> Unit, edit: MutableState<Pair<Boolean, SSupplier?>>, confirm: MutableState<SConfirmReq?>) {
    // The column indices 0 to 5 are the sort keys checked below, and each weight must match the
    // weight of the matching row cell so that header and cells line up.
    val cols = listOf(Col(wt("supplier_name_label"), 1.6f), Col(wt("supplier_phone_label"), 1.0f), Col(wt("sa_tab_terms"), 2.0f), Col(wt("sa_debt"), 1.0f, true), Col(wt("sa_overdue"), 0.9f, true), Col("", 0.9f, true))
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).border(1.dp, NQ.Border, RoundedCornerShape(12.dp)).background(NQ.White)) {
        SSortHeader(cols, sort.value, asc.value, { c ->
            when (c) {
                // Terms and actions columns are not sortable
                2, 5 -> {}
                else -> {
                    // Clicking the active column flips the direction. Clicking a new column
                    // selects it, ascending for name and phone (0, 1) and descending for the
                    // others. For example, clicking column 3 while sorted by 0 sets sort to 3 and
                    // asc to false.
                    if (sort.value == c) asc.value = !asc.value else { sort.value = c; asc.value = c <= 1 }
                }
            }
        })
        rows.forEach { s ->
            val deb = s.balance?.debt ?: 0.0; val od = s.balance?.overdue ?: 0.0
            Row(Modifier.fillMaxWidth().clickable { card.value = s }.pointerHoverIcon(PointerIcon.Hand).padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1.6f)) { Text(s.name, style = inter(13.sp, FontWeight.SemiBold, NQ.Black)); if (s.note.isNotEmpty()) Text(s.note, style = inter(12.sp, color = NQ.Gray), maxLines = 1, overflow = TextOverflow.Ellipsis) }
                Text(s.phone, Modifier.weight(1.0f), style = inter(13.sp, color = NQ.Text2))
                Text(termsLine(s.terms), Modifier.weight(2.0f), style = inter(12.sp, color = NQ.Gray), maxLines = 2)
                // Amounts within 0.005 of zero count as zero, so floating-point remainders never
                // show as debt. For example, a debt of -120.0 shows the prepaid label plus
                // sm(120.0) in the Ok tone, while 0.003 shows a faint dash.
                Text(if (deb > 0.005) sm(deb) else if (deb < -0.005) wt("sa_prepaid") + " " + sm(-deb) else "—", Modifier.weight(1.0f), textAlign = TextAlign.End, style = inter(13.sp, if (deb > 0.005) FontWeight.SemiBold else FontWeight.Normal, if (deb > 0.005) NQ.OrangeDark else if (deb < -0.005) STone.Ok else NQ.Faint))
                // Only a positive overdue amount is shown, in red; zero or negative values show a
                // dash.
                Text(if (od > 0.005) sm(od) else "—", Modifier.weight(0.9f), textAlign = TextAlign.End, style = inter(13.sp, if (od > 0.005) FontWeight.SemiBold else FontWeight.Normal, if (od > 0.005) NQ.Red else NQ.Faint))
                Row(Modifier.weight(0.9f), horizontalArrangement = Arrangement.End) {
                    // This button opens the same account card as a click on the row.
                    DIconButton(Icons.AutoMirrored.Outlined.MenuBook, wl("sa_btn"), NQ.TealDark) { card.value = s }
                    DIconButton(Icons.Outlined.Edit, wt("supplier_edit_btn")) { edit.value = true to s }
                    // Deletion is not done here: askDelete gets the scope, the reload callback and
                    // the confirm state to carry it out.
                    DIconButton(Icons.Outlined.Delete, wt("supplier_delete_btn"), NQ.Red) { askDelete(scope, reload, confirm, s) }
                }
            }
            HorizontalDivider(color = NQ.Border)
        }
        // An empty list shows a single dash under the header instead of any rows.
        if (rows.isEmpty()) Text("—", Modifier.padding(16.dp), style = inter(13.sp, color = NQ.Gray))
    }
}
