package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material.icons.outlined.SwapHoriz
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.PlanLockedButton
import az.noqta.desktop.ui.kit.inter
import kotlin.math.abs

// ── Stock row view ────────────────────────────────────────────────────────────

@Composable
private fun StockRowView(
    row: SStockRow,
    model: StockModel,
    onReceive: () -> Unit,
    onAdjust: () -> Unit,
    onMove: () -> Unit,
) {
    // Out takes precedence over low. Zero or negative stock is out even without a minimum.
    val isOut = row.qty <= 0
    // Low only when strictly below the minimum, so a quantity equal to minQty shows as ok.
    val isLow = row.minQty != null && row.qty < row.minQty
    val (stText, stColor) = when {
        isOut -> wt("stock_status_out") to STone.danger
        isLow -> wt("stock_status_low") to STone.warn
        else  -> wt("stock_status_ok") to STone.ok
    }
    // Çox anbarda və seçili anbar yoxdursa: anbar üzrə bölgü,
    // anbar adı ilə (ad tapılmasa #id).
    val split = if (model.wh.isEmpty() && model.whs.size > 1) {
        val names = model.whNames
        val parts = row.byWh.entries
            .filter { abs(it.value) > 0.0001 }
            .sortedBy { it.key.toIntOrNull() }
            .map { "${names[it.key.toIntOrNull() ?: -1] ?: "#${it.key}"} ${SF.q(it.value)}" }
        // If every balance was filtered out, the split line is hidden.
        if (parts.isEmpty()) null else parts.joinToString(" · ") + " " + row.unit
    } else null
    val today = DDate.ymd(DDate.today())

    Row(
        Modifier
            .fillMaxWidth()
            .background(NQ.white)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Name & lots
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(row.name, style = inter(13.sp, FontWeight.SemiBold, NQ.black))
            if (split != null) Text(split, style = inter(12.sp, color = NQ.gray))
            val hasExp = row.lots.any { it.expires != null }
            // The lot line appears only when at least one lot has an expiry, but then undated lots
            // are listed too.
            if (hasExp) {
                Text(
                    buildAnnotatedString {
                        row.lots.forEachIndexed { i, l ->
                            if (i > 0) withStyle(SpanStyle(color = NQ.faint)) { append(" · ") }
                            val c = SF.q(l.qty) + " " + row.unit + " " +
                                (  (l.expires?.let { wt("exp_until") + " " + SF.dmy(it) } ?: wt("exp_no_date")))
                            // Lots without an expiry compare as "9999", so they never count as
                            // expired. Comparing text works only if expires uses the same
                            // zero-padded year-month-day form as today.
                            val isExp = (l.expires ?: "9999") < today
                            withStyle(SpanStyle(color = if (isExp) NQ.red else NQ.gray)) { append(c) }
                        }
                    },
                    style = inter(12.sp),
                )
            }
            if (row.minQty != null) {
                Text(wt("io_f_min_qty") + ": " + SF.q(row.minQty) + " " + row.unit, style = inter(11.sp, color = NQ.faint))
            }
        }

        // Qty — ümumi say + paket təxmini
        Column(
            Modifier.weight(0.7f),
            horizontalAlignment = Alignment.End,
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                SF.q(row.qty) + " " + row.unit,
                style = inter(13.sp, FontWeight.SemiBold, if (row.qty < -0.0005) NQ.red else NQ.black),
                textAlign = TextAlign.End,
            )
            val approx = SUnits.packApprox(row.qty, row.packs)
            if (approx.isNotEmpty()) {
                Text("($approx)", style = inter(11.sp, color = NQ.gray))
            }
        }

        // Actions
        Row(
            Modifier.weight(1.3f),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Inline kateqoriya seçimi
            if (model.cats.isNotEmpty()) {
                DPicker(
                    label = "",
                    options = listOf(0 to wt("stockcat_none")) +
                        model.cats.map { it.id to it.name },
                    value = if (model.cats.any { c -> c.id == row.catId }) row.catId else 0,
                    onValue = { v -> model.setProductCategory(row.id, row.catId, v) },
                    width = 140.dp,
                )
            }
            SBadge(stText, stColor)
            // Plan bu düyməyə icazə vermirsə kilidli düymə göstərilir.
            val receiveNeed = PlanStore.info.needForButton(".stock-receive-btn")
            // A null need means the plan allows receiving.
            if (receiveNeed != null) {
                PlanLockedButton(wt("stock_receive_btn"), receiveNeed)
            } else {
                DButton(wt("stock_receive_btn"), Icons.Outlined.Download, onClick = onReceive)
            }
            DButton(wt("stock_adjust_btn"), Icons.Outlined.RemoveCircleOutline, onClick = onAdjust)
            // Moving between warehouses is offered only when more than one exists.
            if (model.whs.size > 1) DButton(wl("wh_move"), Icons.Outlined.SwapHoriz, onClick = onMove)
        }
    }
}
