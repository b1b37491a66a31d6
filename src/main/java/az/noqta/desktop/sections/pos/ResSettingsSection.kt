package az.noqta.desktop.sections.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.i
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.inter
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import az.noqta.desktop.core.b
import az.noqta.desktop.core.sn
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPicker

// Reservations settings: the table section. Mutable prefs live on ResForm.
class ResSettingsSection(
    private val form: ResForm,
    private val tables: MutableState<List<JsonObject>>,
    private val scope: CoroutineScope,
    private val bid: Int,
    private val newTable: MutableState<String>,
) {

    /**
     * Content draws, in order, the main fields, the three-way default table choice, the table list
     * and the add-table row. Every edit goes into the form or the shared MutableStates handed to
     * the constructor, so any composable reading those states sees the change on its next
     * recomposition.
     */
    @Composable
    fun ColumnScope.Content() {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            ResSettingsMainFields(form)
        }
        // Default table choice
        Text(wt("res_s_choice"), style = inter(12.sp, FontWeight.Medium,
            NQ.gray))
        // The three radios share one value: form.tableChoice is "auto", "zone" or "table", and a
        // click overwrites it. Any other stored value leaves none of them selected.
        PosRadio(form.tableChoice == "auto", wt("res_s_choice_auto"),
            wt("res_s_choice_auto_hint")) { form.tableChoice = "auto" }
        PosRadio(form.tableChoice == "zone", wt("res_s_choice_zone"),
            wt("res_s_choice_zone_hint")) { form.tableChoice = "zone" }
        PosRadio(form.tableChoice == "table", wt("res_s_choice_table"),
            wt("res_s_choice_table_hint")) { form.tableChoice = "table" }
        Text(wt("res_s_tables"), style = inter(12.sp, FontWeight.Medium,
            NQ.gray))
        PosHint(wt("res_s_tables_hint"))
        // With no tables, only this hint is drawn: neither the header row nor any table rows
        // appear.
        if (tables.value.isEmpty()) PosHint(wt("res_s_no_tables"))
        else {
            Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                .background(NQ.grayLight).padding(horizontal = 10.dp,
                    vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                // Seven header cells, each with weight 1f. The trailing empty string is not passed
                // to wt and gives a blank last cell.
                for (h in listOf("res_s_t_name", "res_s_t_seats", "res_s_t_min",
                    "res_s_t_zone", "res_s_t_priority", "res_s_t_online", "")) {
                    Text(if (h.isEmpty()) "" else wt(h).uppercase(),
                        modifier = Modifier.weight(1f), maxLines = 1, style = inter(11.sp,
                            FontWeight.SemiBold, NQ.gray))
                }
            }
            // Each row is keyed by i(tb, "id"), so Compose keeps a row's remembered state with the
            // same table when the list changes order or length.
            for (tb in tables.value) key(i(tb, "id")) {
                TableRow(tb) { v ->
                    tables.value =
                        tables.value.map {
                            // The edit callback swaps in the edited object where the ids match and
                            // keeps every other entry. It assigns a new list so the MutableState
                            // notifies its readers. For example, editing id 3 in tables with ids
                            // [1, 3, 5] gives [1, v, 5].
                            if (i(it, "id") == i(v, "id")) v else it
                        }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each keystroke is written straight into newTable. The add button below reads that
            // state to decide whether it is enabled.
            DInput(newTable.value, { v -> newTable.value = v },
                Modifier.width(260.dp), placeholder = wt("res_s_table_new"))
            // Whitespace-only names keep the button disabled. The create step gets the states
            // themselves, so it can update the input and the list.
            DButton(wt("res_add"), Icons.Outlined.Add, enabled = newTable.value
                .isNotBlank()) { scope.launch(block = PosReservationsResSettingsClosure3x1x4x5x2x1x1(bid, newTable, tables)) }
        }
    }
}

/** Booking payments: deposit/fee config, when to charge, and the fiscal handover point. */
@Composable
internal fun ColumnScope.ResSettingsSection(m: JsonObject, c: ResForm, tables: MutableState<List<JsonObject>>) {
    // The notice shows whenever m.b("online_pay_ready") is false. The payment options below still
    // render and stay editable.
    if (!m.b("online_pay_ready")) {
        DNotice(wt("res_s_pay_not_ready"), false)
    }
    // Each key builds both string keys; for example, "deposit" gives res_s_pay_deposit and
    // res_s_pay_deposit_hint. A click stores the key itself in c.payMode.
    for (k in listOf("free", "deposit", "fee")) {
        PosRadio(c.payMode == k, wt("res_s_pay_$k"), wt("res_s_pay_${k}_hint")) { c.payMode = k }
    }
    // Charge timing and fiscal settings only apply when payment is required
    if (c.payMode != "free") {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            NumF(c, "pay_amount", wt("res_s_amount"), 160)
            // Each option pairs a stored value with its label. The value is "booking" or "guest",
            // and onSelect writes the chosen value into c.payPer.
            DPicker(label = wt("res_s_per"), options = listOf("booking" to wt("res_s_per_booking"), "guest" to wt("res_s_per_guest")),
                selected = c.payPer, onSelect = { c.payPer = it }, width = 180.dp)
            NumF(c, "hold_minutes", wt("res_s_hold"), 160)
        }

        Text(wt("res_s_when"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
        PosRadio(c.payWhen == "always", wt("res_s_when_always")) { c.payWhen = "always" }
        PosRadio(c.payWhen == "rules", wt("res_s_when_rules"), wt("res_s_when_rules_hint")) { c.payWhen = "rules" }
        // The rule fields appear only while payWhen is "rules". Switching to "always" hides them
        // but does not clear the values already held in c.
        if (c.payWhen == "rules") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ResSettingsPayRules(c)
            }
            NumF(c, "pay_min_guests", wt("res_s_pay_min_guests"), 200)
            Text(wt("res_s_pay_zones"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
            // Zones are rebuilt from the current tables list on every recomposition, so a zone
            // edited in a table row shows up here. Nulls are dropped, duplicates merged and the
            // rest sorted; for example, "Hall", null, "Bar", "Hall" becomes ["Bar", "Hall"].
            val zones = tables.value.mapNotNull { it.sn("zone") }.distinct().sorted()
            if (zones.isEmpty()) PosHint(wt("res_s_no_zones"))
            else FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ResSettingsZones(zones, c)
            }
        }

        Text(wt("res_s_fiscal"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
        PosRadio(c.fiscalMode == "on_close", wt("res_s_fiscal_close"), wt("res_s_fiscal_close_hint")) { c.fiscalMode = "on_close" }
        PosRadio(c.fiscalMode == "advance", wt("res_s_fiscal_advance"), wt("res_s_fiscal_advance_hint")) { c.fiscalMode = "advance" }
        // The first true branch wins. With no fiscal_provider, the none text shows whatever
        // advance_supported says. The fallback text shows only when a provider exists and advance
        // is unsupported. The note ignores which fiscalMode is selected.
        val note = when {
            m.sn("fiscal_provider") == null -> wt("res_s_fiscal_none")
            !m.b("advance_supported") -> wt("res_s_fiscal_advance_fallback")
            else -> ""
        }
        // An empty note, meaning a provider exists and advance is supported, draws nothing.
        if (note.isNotEmpty()) Text(note, style = inter(12.sp, color = NQ.OrangeDark))
    }
}
