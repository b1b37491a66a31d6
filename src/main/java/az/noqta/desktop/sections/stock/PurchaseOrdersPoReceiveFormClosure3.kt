/*
 * Builds the body of a purchase-order receive form inside a column: an invoice header row, a row
 * of column titles, one editable row per receive line with price hints under it, and a VAT totals
 * line at the end. Every edit callback writes straight into the mutable states and the RecvLine
 * items given to the constructor, so whoever owns those holders sees the entered values and
 * recomposition redraws from them. The class is itself a composable function of ColumnScope, so it
 * can be passed wherever such a content lambda is expected.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.num
import java.time.LocalDate

/**
 * Holds only references to state owned by the caller; the form keeps no state of its own beyond
 * these holders.
 */
internal class PurchaseOrdersPoReceiveFormClosure3(
    private val lines: SnapshotStateList<RecvLine>,
    private val invNo: MutableState<String>,
    private val invDate: MutableState<LocalDate?>,
    private val whs: MutableState<List<SWh>>,
    private val wh: MutableState<Int>,
    private val incl: MutableState<Boolean>,
    private val ings: MutableState<List<SIng>>,
    private val po: SPO,
    private val prices: MutableState<Map<Int, List<SSupPrice>>>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(dSheet: ColumnScope) {
        dSheet.run {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
                DField(
                    wt("inv_no"),
                    invNo.value,
                    { invNo.value = it },
                    Modifier.width(180.dp),
                )
                SLabeled(wt("inv_date"), content = PurchaseOrdersPoReceiveFormClosure3x1x2(invDate))
                // The warehouse picker appears only when there are at least two warehouses; with
                // one or none, wh keeps whatever value it already has.
                if (whs.value.size > 1) {
                    DPicker(
                        wt("wh_warehouse"),
                        whs.value.map { it.id to it.name },
                        wh.value,
                        { wh.value = it },
                        width = 200.dp,
                    )
                }
                // The box gives the checkbox the kit's field height h, so it lines up with the
                // fields while the row aligns items to the bottom.
                Box(Modifier.height(h), contentAlignment = Alignment.CenterStart) {
                    DCheck(wt("inv_prices_incl"), incl.value, { incl.value = it })
                }
            }
            // Title widths mirror the line rows below: the weighted ingredient column matches the
            // name text, and 90, 110 and 140 dp match the quantity, cost and VAT controls.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                STh(wt("techcard_ingredient"), Modifier.weight(1f))
                STh(wt("purchaseorder_line_qty_label"), Modifier.width(90.dp))
                // Empty header column above the unit picker keeps Cost/VAT/Expires aligned.
                Spacer(Modifier.width(150.dp))
                STh(wt("purchaseorder_line_cost_label"), Modifier.width(110.dp))
                STh(wt("inv_vat"), Modifier.width(140.dp))
                STh(wt("lot_expires"), Modifier.width(150.dp))
            }
            for (l in lines) {
                // Finds the line's ingredient by id; when no ingredient matches, null is passed on
                // to SUnits.options.
                val ing = ings.value.firstOrNull { it.id == l.line.ingredientId }
                val opts = SUnits.options(ing)
                Column(verticalArrangement = Arrangement.spacedBy(3.dp), horizontalAlignment = Alignment.Start) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "${l.line.name} (${l.line.unit})",
                            Modifier.weight(1f),
                            maxLines = 2,
                            style = inter(
                                13.sp,
                                color = NQ.Black
                            ),
                        )
                        // Quantity and cost stay raw strings on the line; they are parsed with num
                        // only where a number is needed, for hints and totals.
                        DInput(l.qty, { l.qty = it }, Modifier.width(90.dp), number = true)
                        Box(Modifier.width(150.dp), contentAlignment = Alignment.TopStart) {
                            // A unit picker is offered only when there are at least two unit
                            // options; otherwise the line's own unit is shown as plain text and
                            // unitKey is left as it is.
                            if (opts.size > 1) {
                                DPicker(
                                    "",
                                    opts.map { it.key to it.label },
                                    l.unitKey,
                                    { l.unitKey = it }
                                )
                            } else {
                                SInline(l.line.unit)
                            }
                        }
                        DInput(l.cost, { l.cost = it }, Modifier.width(110.dp), number = true)
                        DPicker(
                            "",
                            SVat.options(l.vat),
                            l.vat,
                            { l.vat = it },
                            width = 140.dp,
                        )
                        SOptDate(l.expires, { l.expires = it })
                    }
                    // Ingredients without an entry in prices get an empty hint list.
                    val hints = prices.value[l.line.ingredientId].orEmpty()
                    // Each hint comes back as a text and a warn flag, and the flag picks red
                    // instead of dark teal.
                    priceHints(
                        hints,
                        po.supplierId,
                        num(l.cost),
                        factor(ings, l)
                    ).forEach { (text, warn) ->
                        Text(
                            text,
                            style = inter(
                                11.5.sp,
                                color = if (warn) NQ.Red else NQ.TealDark,
                            ),
                        )
                    }
                }
            }
            // Quantities or costs that fail to parse count as 0.0 instead of dropping the line;
            // for example, an empty quantity with cost "12" becomes (0.0, 12.0, vat). The incl
            // flag is passed along so the totals can treat the entered prices as including VAT or
            // not.
            val t = SVat.totals(
                lines.map { Triple(num(it.qty) ?: 0.0, num(it.cost) ?: 0.0, it.vat) },
                incl.value
            )
            Text(
                SVat.text(t),
                style = inter(
                    13.sp,
                    FontWeight.SemiBold,
                    NQ.Black
                )
            )
            // A fixed gray note about receive costs closes the form under the totals.
            Text(wt("purchaseorder_receive_cost_hint"), style = inter(12.sp, color = NQ.Gray))
        }
    }
}
