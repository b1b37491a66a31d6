/*
 * Renders the invoice import sheet's controls and its table of imported lines, reading and writing
 * state that the caller owns and passes in. The top row holds the supplier, warehouse, invoice
 * number and date pickers, the prices-include-VAT toggle, and the file button. The file button
 * hands the chosen file, together with the shared state, to parse. After rows exist, each one is
 * drawn with editors that change that InvRow in place. A totals line covers only the rows in
 * ready, not every row.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.NoteAdd
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.num
import az.noqta.desktop.ui.kit.openFileDialog

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/**
 * Body of the "Invoice import" sheet: a hint, supplier, warehouse, invoice number and date,
 * VAT-inclusive toggle, file picker, and the table of parsed rows with their totals.
 */
// ── Invoice import modal ─────────────────────────────────────────────────────
internal class PurchaseOrdersInvoiceImportSheetClosure3(
    val rows: SnapshotStateList<InvRow>,
    val ready: List<InvRow>,
    val scope: CoroutineScope,
    val supplierVat: String,
    val suppliers: MutableState<List<SSupplier>>,
    val supplierId: MutableState<Int>,
    val whs: MutableState<List<SWh>>,
    val wh: MutableState<Int>,
    val invNo: MutableState<String>,
    val invDate: MutableState<LocalDate?>,
    val incl: MutableState<Boolean>,
    val busy: MutableState<Boolean>,
    val error: MutableState<String?>,
    val ings: MutableState<List<SIng>>,
    val newName: MutableState<String>,
    val newUnit: MutableState<String>,
    val creating: MutableState<InvRow?>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(sheetScope: ColumnScope) {
        Text(wt("ii_hint"), style = inter(12.sp, color = NQ.gray))
        // Children are bottom-aligned so labelled fields and unlabelled controls share a baseline
        // at the bottom edge.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            // Picking a supplier applies the VAT from its terms ("none" when unset) to every row
            // whose VAT did not come from the file.
            DPicker(
                wt("ii_supplier"),
                listOf(0 to wt("ii_pick_supplier")) + suppliers.value.map { it.id to it.name },
                supplierId.value,
                onChange = { id ->
                    supplierId.value = id
                    val vat = suppliers.value.firstOrNull { it.id == id }?.terms?.vat?.ifEmpty { null } ?: "none"
                    rows.forEach { if (!it.fileVat) it.vat = vat }
                },
                width = 240.dp,
            )
            // Which warehouse these lines stock into — only when there are ≥2 (a 1-warehouse shop needs no choice).
            if (whs.value.size > 1) {
                // With one warehouse or none, no picker is drawn and wh keeps whatever value the
                // caller gave it.
                DPicker(
                    wt("wh_warehouse"),
                    whs.value.map { it.id to it.name },
                    wh.value,
                    onChange = { wh.value = it },
                    width = 180.dp,
                )
            }
            DField(
                wt("inv_no"), invNo.value,
                onValueChange = { invNo.value = it },
                modifier = Modifier.width(150.dp),
            )
            // Optional invoice date.
            SLabeled(wt("inv_date"), content = PurchaseOrdersInvoiceImportSheetClosure3x1x6(invDate))
            // The box is h tall and centres the checkbox in it, so in this bottom-aligned row the
            // checkbox lines up with the inputs beside it.
            Box(Modifier.height(h), contentAlignment = Alignment.CenterStart) {
                DCheck(wt("inv_prices_incl"), incl.value, onChange = { incl.value = it })
            }
            // The weighted spacer takes the leftover width, which pushes the file button to the
            // right end.
            Spacer(Modifier.weight(1f))
            // Without a supplier the click only reports that one must be picked; otherwise the
            // chosen file is parsed into rows.
            DButton(
                wt("ii_file"),
                Icons.AutoMirrored.Outlined.NoteAdd,
                BtnKind.Teal,
                disabled = busy.value && rows.isEmpty(),
                onClick = {
                    if (supplierId.value == 0) {
                        // The error reuses the same prompt text that the supplier picker shows for
                        // id 0.
                        error.value = wt("ii_pick_supplier")
                    } else {
                        // Any earlier message is cleared before the dialog opens, so a stale error
                        // does not stay on screen.
                        error.value = null
                        val f = openFileDialog(wt("ii_file"), SSheetFile.exts)
                        // A null result from the dialog leaves everything unchanged, and parse
                        // receives the states it is allowed to update.
                        if (f != null) parse(scope, error, busy, rows, supplierId, ings, supplierVat, f)
                    }
                },
            )
        }
        // Column headers, then one editable row per parsed line, then the totals of the ready lines.
        if (rows.isNotEmpty()) {
            // Header widths match the editors in each row: factor 70, qty 80, price 90, VAT 130
            // and sum 90.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                STh(wt("ii_col_file"), Modifier.width(180.dp)); STh(wt("ii_col_ing"), Modifier.weight(1f))
                STh(wt("ii_col_factor"), Modifier.width(70.dp))
                STh(wt("ii_col_qty"), Modifier.width(80.dp))
                STh(wt("ii_col_price"), Modifier.width(90.dp))
                STh(wt("inv_vat"), Modifier.width(130.dp))
                STh(wt("lot_expires"), Modifier.width(150.dp))
                STh(wt("ii_col_sum"), Modifier.width(90.dp), right = true)
            }
            rows.forEach { r ->
                val rq = num(r.qty) ?: 0.0
                // Text that does not parse as a number counts as 0.0, so such a row shows no sum.
                val rp = num(r.price) ?: 0.0
                // The clip comes before the background so the tint gets rounded corners, and the
                // padding comes after it so the tint covers the padding. Rows with ingredientId 0
                // or below, meaning skipped or unmatched, are tinted amber.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (r.ingredientId > 0) Color.Transparent else NQ.softAmber)
                        .padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The row is padded 8.dp, so this column starts at 8 and, being 172 wide, ends
                    // at 180, the same edge as the 180-wide header cell above it.
                    Column(Modifier.width(180.dp - 8.dp)) {
                        // The raw sheet text on display — so you can check the match before committing.
                        Text(s(r.p, "name"), maxLines = 2, style = inter(13.sp, FontWeight.SemiBold, NQ.black))
                        // The sheet's unit and how the row was matched.
                        val via = s(r.p, "via")
                        // The unit prefix appears only when the sheet gave a unit. For a via value
                        // v the label key is "ii_via_v", and an empty via uses "ii_via_none".
                        Text(
                            (if (s(r.p, "unit").isEmpty()) "" else s(r.p, "unit") + " · ") +
                                wt(if (via.isEmpty()) "ii_via_none" else "ii_via_$via"),
                            style = inter(11.sp, color = NQ.gray),
                        )
                    }
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // Besides the ingredients, the menu offers skipping the line (0) or creating
                        // a new ingredient for it (-1).
                        SIngPicker(
                            ings.value,
                            r.ingredientId,
                            onChange = { nv ->
                                if (nv == -1) {
                                    // The id -1 is never stored in r.ingredientId. Instead the
                                    // new-ingredient name is prefilled from the sheet text.
                                    newName.value = s(r.p, "name")
                                    // Default to the unit the sheet was read in, else kg.
                                    newUnit.value = s(r.p, "unit").ifEmpty { "kg" }
                                    // creating is set last, once the name and unit it goes with
                                    // are already filled in, and it records which row the new
                                    // ingredient is for.
                                    creating.value = r
                                } else {
                                    // Choosing any ingredient, or skip (0), ticks remember. The
                                    // user can untick it with the checkbox below.
                                    r.ingredientId = nv; r.remember = true
                                    // setExpiry runs after ingredientId changes, so it receives
                                    // the row with its new id.
                                    setExpiry(ings, r)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            extras = listOf(0 to wt("ii_skip"), -1 to wt("ii_create")),
                        )
                        DCheck(wt("ii_remember"), r.remember, onChange = { r.remember = it })
                    }
                    // The factor, qty and price editors keep raw strings, which are parsed with
                    // num only when a sum or total is computed.
                    DInput(r.factor, onChange = { r.factor = it }, modifier = Modifier.width(70.dp), numeric = true)
                    DInput(r.qty, onChange = { r.qty = it }, modifier = Modifier.width(80.dp), numeric = true)
                    DInput(r.price, onChange = { r.price = it }, modifier = Modifier.width(90.dp), numeric = true)
                    // The options are built from the row's current VAT value.
                    DPicker("", SVat.options(r.vat), r.vat, onChange = { r.vat = it }, width = 130.dp)
                    // expiresTouched is set on any manual edit, recording that the date came from
                    // the user.
                    SOptDate(r.expires, onChange = { r.expires = it; r.expiresTouched = true })
                    // For example, qty "2" and price "3.5" give 7.0, formatted by sm. A product of
                    // zero or below leaves the cell blank.
                    Text(if (rq * rp > 0) sm(rq * rp) else "", modifier = Modifier.width(90.dp), textAlign = TextAlign.End, style = inter(13.sp, color = NQ.black))
                }
            }
            // Only ready rows feed the totals, each as qty, price and VAT, and incl tells
            // SVat.totals whether the prices already contain VAT.
            val lt = SVat.totals(ready.map { Triple(num(it.qty) ?: 0.0, num(it.price) ?: 0.0, it.vat) }, incl.value)
            // The counts read as ready out of all rows, for example 3 of 5, and are followed by
            // the VAT totals text.
            Text(wt("ii_lines_n", ready.size, rows.size) + " · " + SVat.text(lt),
                style = inter(13.sp, FontWeight.SemiBold, NQ.black))
        }
    }
}
