package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.inter
import java.time.LocalDate

/**
 * Header of the invoice review: supplier, number, date, discount and VAT mode, plus a prompt to
 * add a read supplier and a check of the printed total.
 */
@Composable
private fun ReviewHeader(
    res: IpResult, suppliers: List<SSupplier>, supplierId: Int, onSupplier: (Int) -> Unit,
    invNo: String, onInvNo: (String) -> Unit,
    invDate: LocalDate?, onDate: (LocalDate?) -> Unit,
    incl: Boolean, onIncl: (Boolean) -> Unit,
    supBusy: Boolean, onAddSupplier: () -> Unit,
    discount: String, onDiscount: (String) -> Unit,
    allGross: Double, hasRows: Boolean, onNewSupplier: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
        // A supplierId of zero or less means no supplier is picked, which is what shows the
        // add-supplier prompt below.
        SLabeled(wt("ii_supplier"), Modifier.width(300.dp)) {
            SSearchPicker(
                items = suppliers.map { it.id to it.name }, value = supplierId, onChange = onSupplier,
                modifier = Modifier.fillMaxWidth(), placeholder = tr("inv_pick_supplier"),
            )
        }
        // Təchizatçı siyahıda yoxdursa — yenisini əlavə et.
        DButton(wt("ii_sup_add"), onClick = onNewSupplier)
        DField(
            tr("inv_no"), invNo, onInvNo, Modifier.width(170.dp),
        )
        SLabeled(tr("inv_date")) { SOptDate(invDate, onDate) }
        // Ümumi qəbz endirimi.
        DField(
            "${wt("inv_discount")}, " + StockInfo.symbol, discount, onDiscount, Modifier.width(120.dp),
            placeholder = "0.00", monospace = true,
        )
        // Wrapped to height h so the checkbox lines up with the fields in a row aligned to the
        // bottom edge.
        Box(modifier = Modifier.height(h), contentAlignment = Alignment.CenterStart) {
            // "Qiymətlər ƏDV daxildir"
            DCheck(tr("inv_prices_incl"), incl, onIncl)
        }
    }
    // Oxunan təchizatçı seçilməyibsə — onu əlavə etməyi təklif et.
    if (supplierId <= 0 && res.supName.isNotBlank()) Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(NQ.softAmber)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(Icons.Outlined.Info, null, Modifier.size(16.dp), NQ.amberText)
        // The tax id is appended only when it was read, so a blank one leaves no dangling "VÖEN"
        // label.
        Text(tr("inv_sup_new", res.supName) + (if (res.supTaxId.isBlank()) "" else " · VÖEN ${res.supTaxId}"),
            modifier = Modifier.weight(1f), style = inter(13.sp, FontWeight.SemiBold, NQ.amberText))
        DButton(tr("inv_sup_add"), Icons.Outlined.PersonAdd, onClick = onAddSupplier, busy = supBusy)
    }
    // Çapdakı cəmlə sətirlərin cəmini müqayisə et.
    val total = res.total?.takeIf { it > 0 && hasRows }
    // A missing or non-positive printed total, or no rows, counts as a match, so no mismatch
    // warning shows and the line is coloured teal.
    val totalOk = total == null || IpMath.totalOk(allGross, total)
    // The total check and the note share one line joined by " · "; if both are absent the line is
    // null and nothing is drawn.
    val line = listOfNotNull(
        total?.let { if (totalOk) tr("inv_total_ok", sm(it)) else tr("inv_total_bad", sm(it), sm(allGross)) },
        res.note.takeIf { it.isNotBlank() },
    ).joinToString(" · ").takeIf { it.isNotBlank() }
    // Amber only when a positive printed total exists and IpMath.totalOk rejects it against
    // allGross; a note alone stays teal.
    line?.let { Text(it, style = inter(13.sp, FontWeight.SemiBold, if (totalOk) NQ.tealText else NQ.amberText)) }
}
