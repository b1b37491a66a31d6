package az.noqta.desktop.sections.finance

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject

/* ── Ödəniş sheet-i ───────────────────────────────────────────── */

@Composable
private fun PaySheet(sheet: JsonObject, line: JsonObject, onDone: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // The amount field starts prefilled with the line's remaining balance, formatted to two
    // decimals, so paying in full needs no typing.
    val amount = remember { mutableStateOf(money2(left(line))) }
    val method = remember { mutableStateOf("cash") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // One lambda serves as the sheet's confirm action, so every submit reads the current amount
    // and method state instead of values captured at first composition.
    val submit = { submitPay(scope, busy, error, sheet, line, onDone, amount, method) }
    DSheet(
        title = wt("pr_pay") + " — " + s(line, "name"),
        onClose = { onDone(false) },
        onConfirm = submit,
        confirmLabel = wt("pr_pay"),
        width = 480.dp,
        confirmDisabled = busy.value,
        error = error.value,
    ) {
        Text(
            wt("pr_left_to_pay") + ": " + finMoney(left(line)),
            style = inter(13.sp, color = NQ.gray),
        )
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            DField(
                label = wt("pr_amount"),
                value = amount.value,
                onChange = { amount.value = it },
                keyboardNumber = true,
                modifier = Modifier.width(160.dp),
            )
            DPicker(
                label = wt("pr_method"),
                items = listOf("cash" to wt("pr_method_cash"), "bank" to wt("pr_method_bank")),
                selected = method.value,
                onSelect = { method.value = it },
                width = 200.dp,
            )
        }
    }
}
