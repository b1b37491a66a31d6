package az.noqta.desktop.sections.finance

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.num
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
internal fun SheetBlock(
    sh: JsonObject, open: Boolean, onToggle: () -> Unit,
    onPay: (JsonObject, JsonObject) -> Unit,
) {
    val st = str(sh, "status")
    // Any status other than "paid" or "locked", including a missing one, falls back to the muted
    // colour.
    val statusColor = when (st) { "paid" -> gain; "locked" -> gold; else -> DmTokens.mut }
    Column(Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
        Row(
            Modifier.clickable { onToggle() }.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            NIcon(if (open) NIcons.chevDown else NIcons.chevRight, 11.dp, DmTokens.mut)
            Text(
                str(sh, "month"),
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.SemiBold,
            )
            Pill(DM.payrollStatusStr(st), statusColor)
            // The weighted spacer pushes the count and net total to the right edge, leaving the
            // chevron, month and status pill at the left.
            Spacer(Modifier.weight(1f))
            Text(
                "${wt("pr_t_emp")} ${str(sh, "emp_count")}",
                fontSize = 11.sp,
                color = DmTokens.mut,
                fontFamily = FontFamily.Monospace,
            )
            Text(
                "${wt("pr_sum_net")} ${money(sh, "total_net")}",
                fontSize = 11.5.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
            )
        }
        if (open) {
            LinesTable(
                lines = arrList(sh, "lines").map { it.asJsonObject },
                sheet = sh,
                withhold = remember(sh) {
                    // Keyed on the sheet object, so a different sheet starts with a fresh map
                    // while re-rendering the same sheet keeps edited values. Every line id starts
                    // at "0", so nothing is withheld until the user types an amount. Lines sharing
                    // an id collapse into one entry.
                    arrList(sh, "lines").associate { it.asJsonObject.id() to "0" }.toMutableStateMap()
                },
                onPay = onPay,
            )
        }
        DmHair()
    }
}

@Composable
private fun AdjustSheet(employees: List<FinEmployee>, defaultDay: LocalDate, onDone: (Boolean) -> Unit) {
    // Defaults to the first employee. With an empty list the id is 0, and the form can still be
    // submitted with that id.
    val employeeState = remember { mutableStateOf(employees.getOrNull(0)?.id ?: 0) }
    var employee by employeeState
    // The kind starts as "expense", which is one of the chips listed below.
    val kindState = remember { mutableStateOf("expense") }
    var kind by kindState
    val amountState = remember { mutableStateOf("") }
    var amount by amountState
    // The default day is captured once when the sheet is first composed. If defaultDay changes
    // later, the chosen date is not reset.
    val dayState = remember { mutableStateOf(defaultDay) }
    var day by dayState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()
    val field = Modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp))
        .background(DmTokens.wellC()).border(1.dp, DmTokens.edge, RoundedCornerShape(7.dp))
        .padding(horizontal = 12.dp, vertical = 10.dp)
    val labelC = DmTokens.mut
    val mono = FontFamily.Monospace

    fun submit() {
        // Setting busy disables the create button before the request starts, which blocks a second
        // submit while one is in flight. Clearing error hides the previous failure.
        busy = true; error = null
        // The coroutine receives the state holders rather than their current values, so it reads
        // the fields as they stand when it runs and can clear busy or set error when done.
        scope.launch(
            block = PayrollScreenAdjustSheetClosure2x1x1(
                onDone, employeeState, kindState, amountState, dayState, noteState, busyState, errorState,
            ),
        )
    }

    DmSheet(wt("pr_adjust_title"), onClose = { onDone(false) }) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(wt("f_employee"), fontSize = DmFontMin, color = labelC, letterSpacing = 0.4.sp)
                EmployeeSelect(employees, employee, { employee = it }, field)
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(wt("f_kind"), fontSize = DmFontMin, color = labelC, letterSpacing = 0.4.sp)
                // These keys are what get stored in the kind state and sent on submit.
                // DM.adjustKind only turns them into display labels.
                val kinds = listOf("advance", "bonus", "expense", "unpaid_leave", "late_deduction")
                ChipGroup(kinds, kind, { kind = it }, { DM.adjustKind(it) }, maxLines = 2)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(wt("f_amount"), fontSize = DmFontMin, color = labelC, letterSpacing = 0.4.sp)
                    BasicTextField(
                        amount, { amount = it }, singleLine = true, modifier = field, textStyle = txt(mono, DmFontDetail),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        decorationBox = { p -> if (amount.isEmpty()) Text("0.00 ₼", fontSize = DmFontBody, color = DmTokens.mut2, fontFamily = mono); p() },
                    )
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(wt("f_entry_date"), fontSize = DmFontMin, color = labelC, letterSpacing = 0.4.sp)
                    DateButton(day, { day = it }, Modifier)
                }
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(wt("f_note"), fontSize = DmFontMin, color = labelC, letterSpacing = 0.4.sp)
                BasicTextField(note, { note = it }, singleLine = true, modifier = field, textStyle = txt(mono, DmFontDetail))
            }
            if (error != null) {
                Text(error!!, fontSize = DmFontBody, color = MaterialTheme.colorScheme.error)
            }
            Row {
                Spacer(Modifier.weight(1f))
                Button(
                    enabled = !busy, onClick = { submit() }, shape = RoundedCornerShape(7.dp), elevation = null,
                    colors = ButtonDefaults.buttonColors(DmTokens.text, DmTokens.bg),
                ) { Text(wt("f_create") + " ↵", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}

/** Payment sheet for one payroll line. */
@Composable
private fun PaySheet(sheet: JsonObject, line: JsonObject, onDone: (Boolean) -> Unit) {
    // The amount is prefilled with the line's net payout, formatted to two decimals. A missing
    // value shows "0.00". The format uses the default locale, so the decimal separator can be a
    // comma.
    val amountState = remember { mutableStateOf((num(line, "net_payout") ?: 0.0).let { "%.2f".format(it) }) }
    var amount by amountState
    // Bank transfer is preselected. The method state holds a raw key from the chip list below.
    val methodState = remember { mutableStateOf("bank_transfer") }
    var method by methodState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val scope = rememberCoroutineScope()

    fun submit() {
        busy = true; error = null
        // As in the adjustment sheet, the closure gets the sheet and line plus the live state
        // holders, so edits made before it reads them are used.
        scope.launch(
            block = PayrollScreenPaySheetClosure2x1x1(
                sheet, line, onDone, amountState, methodState, busyState, errorState,
            ),
        )
    }

    // The subtitle and the summary line both fall back to whatever str returns when the name or
    // month is missing.
    DmSheet(wt("pr_pay_title"), subtitle = "${str(line, "employee_name")} · ${str(sheet, "month")}",
            onClose = { onDone(false) }) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("${str(line, "employee_name")} · ${str(sheet, "month")}  ·  ${wt("pr_total_pay")}: ${money(line, "net_payout")}",
                 fontSize = DmFontBody, color = DmTokens.mut, fontFamily = FontFamily.Monospace)
            val field = Modifier.fillMaxWidth().clip(RoundedCornerShape(7.dp))
                .background(DmTokens.wellC()).border(1.dp, DmTokens.edge, RoundedCornerShape(7.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp)
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(wt("f_amount"), fontSize = DmFontMin, color = DmTokens.mut, letterSpacing = 0.4.sp)
                BasicTextField(amount, { amount = it }, singleLine = true, modifier = field,
                               textStyle = txt(FontFamily.Monospace, DmFontDetail),
                               keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
            }
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(wt("f_method"), fontSize = DmFontMin, color = DmTokens.mut, letterSpacing = 0.4.sp)
                ChipGroup(listOf("bank_transfer", "card", "cash", "asanpay"), method, { method = it },
                          { DM.paymentMethod(it) })
            }
            // An error stays visible until the next submit clears it.
            if (error != null) Text(error!!, fontSize = DmFontBody, color = MaterialTheme.colorScheme.error)
            Row {
                Spacer(Modifier.weight(1f))
                Button(enabled = !busy, onClick = { submit() }, shape = RoundedCornerShape(7.dp), elevation = null,
                       colors = ButtonDefaults.buttonColors(DmTokens.text, DmTokens.bg)) {
                    Text(wt("pr_pay_btn") + " ↵", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}
