package az.noqta.desktop.sections.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** Bar with bulk actions for the selected products. */
@Composable
fun BulkBar(
    count: Int,
    cats: List<MCat>,
    onCancel: () -> Unit,
    onApply: (action: String, payload: Map<String, Any?>, done: () -> Unit) -> Unit
) {
    // Each action keeps its own input state, and all of it survives switching actions, so a value
    // entered for one action is still there when the user switches back.
    var action by remember { mutableStateOf("price") }
    var value by remember { mutableStateOf("") }
    var mode by remember { mutableStateOf("pct") } // pct | amount
    // "0.01" is the key labelled as no rounding; the other keys are rounding steps shown with an
    // "io_round" prefix.
    var round by remember { mutableStateOf("0.01") }
    var category by remember { mutableStateOf("") }
    var vat by remember { mutableStateOf("") }
    var department by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    Column {
        HorizontalDivider(color = NQ.teal100)
        Row(
            Modifier.fillMaxWidth().background(NQ.teal50)
                .padding(horizontal = 24.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(wt("io_selected", count), style = inter(13.sp, FontWeight.Bold, NQ.black))
            DPicker(
                "", listOf(
                    "price" to wt("io_b_price"), "category" to wt("io_b_category"), "vat" to wt("io_b_vat"),
                    "department" to wt("io_b_department"), "stop" to wt("io_b_stop"),
                    "sale" to wt("io_b_sale"), "delete" to wt("io_b_delete")
                ), action, { action = it }, width = 220.dp
            )
            // The stop, sale and delete actions show no extra input.
            when (action) {
                "price" -> {
                    DInput(value, { value = it }, modifier = Modifier.width(110.dp), placeholder = "+10 / −5")
                    // The value is read as a percentage or as an amount in MInfo.symbol, depending
                    // on this choice.
                    DPicker("", listOf("pct" to "%", "amount" to MInfo.symbol), mode, { mode = it }, width = 80.dp)
                    DPicker(
                        "", listOf("0.01" to wt("io_round_none")) + listOf("0.05" to "0.05", "0.1" to "0.10", "0.5" to "0.50", "1" to "1.00").map { it.first to wt("io_round") + " " + it.second },
                        round, { round = it }, width = 190.dp
                    )
                }
                "category" -> MSearchPicker(
                    options = listOf("" to wt("io_no_category")) + MCats.ordered(cats).map { it.id to MCats.label(it.id, cats) },
                    selected = category, modifier = Modifier.width(240.dp), onChange = { category = it }
                )
                "vat" -> DPicker("", MInfo.vatOptions(""), vat, { vat = it }, width = 240.dp)
                "department" -> MGroupPicker(department, { department = it }, width = 220.dp, label = "")
                else -> {}
            }
            // The payload holds every field whatever the action, so the receiver reads only the
            // keys it needs. A blank or non-numeric VAT becomes null. An empty categoryId stands
            // for the no-category choice.
            DButton(wt("io_b_apply"), Icons.Outlined.Check, BtnKind.Primary, busy = busy, onClick = {
                val payload = mapOf(
                    "value" to value, "mode" to mode, "round" to round.toDoubleOrNull(),
                    "categoryId" to category, "vatRate" to vat.toIntOrNull(), "departmentId" to department
                )
                onApply(action, payload) { busy = false }
            })
            // The weighted spacer pushes the cancel button to the far end of the row.
            Spacer(Modifier.weight(1f))
            DButton(tr("cancel"), Icons.Outlined.Close, onClick = onCancel)
        }
        HorizontalDivider(color = NQ.teal100)
    }
}
