package az.noqta.desktop.sections.pos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.b
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

/** Booking payments: deposit/fee config, when to charge, and the fiscal handover point. */
@Composable
internal fun ColumnScope.ResSettingsSection(m: JsonObject, c: ResForm, tables: MutableState<List<JsonObject>>) {
    // The warning is informational only; payment modes stay selectable while online payment is not
    // ready.
    if (!m.b("online_pay_ready")) {
        DNotice(wt("res_s_pay_not_ready"), false)
    }
    // Each key picks both the label and its hint key, e.g. "deposit" reads res_s_pay_deposit and
    // res_s_pay_deposit_hint.
    for (k in listOf("free", "deposit", "fee")) {
        PosRadio(c.payMode == k, wt("res_s_pay_$k"), wt("res_s_pay_${k}_hint")) { c.payMode = k }
    }
    // Charge timing and fiscal settings only apply when payment is required
    if (c.payMode != "free") {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            NumF(c, "pay_amount", wt("res_s_amount"), 160)
            DPicker(label = wt("res_s_per"), options = listOf("booking" to wt("res_s_per_booking"), "guest" to wt("res_s_per_guest")),
                selected = c.payPer, onSelect = { c.payPer = it }, width = 180.dp)
            NumF(c, "hold_minutes", wt("res_s_hold"), 160)
        }

        Text(wt("res_s_when"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
        PosRadio(c.payWhen == "always", wt("res_s_when_always")) { c.payWhen = "always" }
        PosRadio(c.payWhen == "rules", wt("res_s_when_rules"), wt("res_s_when_rules_hint")) { c.payWhen = "rules" }
        // Rule inputs (pay rules, minimum guests, zones) are only shown for "rules"; under
        // "always" they stay in the form but are hidden.
        if (c.payWhen == "rules") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ResSettingsPayRules(c)
            }
            NumF(c, "pay_min_guests", wt("res_s_pay_min_guests"), 200)
            Text(wt("res_s_pay_zones"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
            // Zones are collected from the current tables, skipping tables without one, then
            // deduplicated and sorted so the checkbox order stays stable between recompositions.
            val zones = tables.value.mapNotNull { it.sn("zone") }.distinct().sorted()
            // With no zoned tables the zone rule cannot be set, so a hint replaces the empty row.
            if (zones.isEmpty()) PosHint(wt("res_s_no_zones"))
            else FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ResSettingsZones(zones, c)
            }
        }

        Text(wt("res_s_fiscal"), style = inter(12.sp, FontWeight.Medium, NQ.gray))
        PosRadio(c.fiscalMode == "on_close", wt("res_s_fiscal_close"), wt("res_s_fiscal_close_hint")) { c.fiscalMode = "on_close" }
        PosRadio(c.fiscalMode == "advance", wt("res_s_fiscal_advance"), wt("res_s_fiscal_advance_hint")) { c.fiscalMode = "advance" }
        // Only one notice is shown: a missing fiscal provider takes precedence over missing
        // advance support, and the empty string means no note is rendered.
        val note = when {
            m.sn("fiscal_provider") == null -> wt("res_s_fiscal_none")
            !m.b("advance_supported") -> wt("res_s_fiscal_advance_fallback")
            else -> ""
        }
        if (note.isNotEmpty()) Text(note, style = inter(12.sp, color = NQ.OrangeDark))
    }
}
