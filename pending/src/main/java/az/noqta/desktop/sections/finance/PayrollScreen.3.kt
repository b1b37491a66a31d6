package az.noqta.desktop.sections.finance

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject

// Renders one payroll sheet as a bordered block: a clickable header with the
// sheet number, period and totals, which expands into closed-by text, the lines
// table and the payments table when open. Uses LinesTable from the rest of the file.
@Composable
private fun SheetBlock(
    sh: JsonObject, open: Boolean, onToggle: () -> Unit,
    onPay: (JsonObject, JsonObject) -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().border(1.dp, NQ.border, RoundedCornerShape(10.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Clipping comes before clickable so the press ripple keeps the 6dp rounded corners
        // instead of filling a square.
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onToggle)
                .pointerHoverIcon(PointerIcon.Hand),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The chevron turns 90 degrees while the sheet is open and stays level when it is
            // closed, so the same icon shows both states.
            Icon(Icons.Outlined.ChevronRight, null, tint = NQ.gray, modifier = Modifier.size(18.dp).rotate(if (open) 90f else 0f))
            // The header reads the sheet's id, the from/to range as day and month, and the to_pay
            // and paid figures from the "totals" object, all on one line.
            Text(
                "№${sh.i("id")} · ${finDDMM(sh.s("from"))}–${finDDMM(sh.s("to"))} · ${wt("pr_t_to_pay")} ${finMoney(sh.o("totals").d("to_pay"))} · " +
                    "${wt("pr_c_paid")} ${finMoney(sh.o("totals").d("paid"))}",
                style = inter(13.5.sp, FontWeight.SemiBold, NQ.black),
            )
        }
        // Closed-by text and both tables are built only while the sheet is open, so a closed sheet
        // costs just its header row.
        if (open) {
            Text(
                wt("pr_closed_by", sh.s("by"), DDate.show(sh.s("closed_at"), true)),
                style = inter(12.sp, color = NQ.gray),
            )
            // Passes null in the third slot and forwards onPay, so the lines table gets both the
            // row and its parent sheet when a payment is started.
            LinesTable(sh.os("lines"), sh, null, onPay)
            val pays = sh.os("pays")
            // The payments table is drawn only when the sheet has at least one payment; an empty
            // "pays" list shows no table and no header.
            if (pays.isNotEmpty()) {
                FinTable(
                    listOf(
                        FinCol(wt("pr_day"), 150.dp), FinCol(wt("timesheet_col_employee")),
                        FinCol(wt("pr_amount"), 120.dp, true), FinCol(wt("pr_method"), 140.dp),
                        FinCol(wt("pr_by"), 140.dp),
                    ),
                    pays,
                    row = { p ->
                        arrayOf(
                            FinCellSpec(text = DDate.show("", p.s("paid_at")), weight = 1f),
                            FinCellSpec(employee = p.s("emp"), weight = 1f),
                            FinCellSpec(text = finMoney(p.d("amount")), weight = 1f, end = true, mono = true),
                            FinCellSpec(text = finMethod(p.s("method")), weight = 1f),
                            FinCellSpec(text = p.s("by"), weight = 1f),
                        )
                    },
                )
            }
        }
    }
}
