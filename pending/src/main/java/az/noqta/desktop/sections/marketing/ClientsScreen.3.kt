package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// -- Guest edit sheet ---------------------------------------------------------

/**
 * Edit form for a guest: name/phone, visits/spent/stamps/points,
 * birthday/group. The group is refreshed from the guest card on open.
 */
@Composable
internal fun GuestEditSheet(
    g: Guest,
    groups: List<String>,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    var name by remember { mutableStateOf(g.name) }
    var phone by remember { mutableStateOf(g.phoneShown) }
    var visits by remember { mutableStateOf(g.visits.toString()) }
    var spent by remember { mutableStateOf(Mkt.num(g.spent)) }
    var stamps by remember { mutableStateOf(g.stamps.toString()) }
    var points by remember { mutableStateOf(Mkt.num(g.points)) }
    var birthday by remember { mutableStateOf(DDate.parseYmd(g.birthday)) }
    var group by remember { mutableStateOf(g.group) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var groupMenu by remember { mutableStateOf(false) }

    // Take the group from the guest card unless the field was already edited.
    LaunchedEffect(g.id) {
        val res = Api.get("panel/guest-card", mapOf("id" to g.id))
        (res as? ApiResult.Ok)?.let { ok ->
            if (group == g.group) group = ok.result.obj().s("group")
        }
    }

    DSheet(
        title = wt("guest_edit_btn") + " · " + g.shownName,
        onClose = onClose,
        onConfirm = {
            if (busy) return@DSheet
            error = null
            if (name.trim().isEmpty()) { error = wt("guest_err_name"); return@DSheet }
            busy = true
            scope.launch {
                // Unparseable numeric text falls back to the guest's current value rather than
                // failing the save.
                fun num(v: String, dflt: Double) = (v.toDoubleOrNull() ?: dflt)
                // 1) edit core fields (phone optional).
                val body = buildJsonObject {
                    put("merchant_id", Api.MERCHANT_ID)
                    put("id", g.id)
                    put("name", name.trim())
                    // A blank phone is omitted entirely, so the request never carries an empty
                    // phone.
                    phone.trim().takeIf { it.isNotEmpty() }?.let { put("phone", it) }
                    put("visits", num(visits, g.visits.toDouble()).toInt())
                    put("spent", num(spent, g.spent))
                    // The stamps field is sent under the "points" key. Decimal input is truncated
                    // by toInt, e.g. "7.9" becomes 7.
                    put("points", stamps.toDoubleOrNull()?.toInt() ?: g.stamps)
                    // balance_gel = effective balance
                    put("balance_gel", kotlin.math.max(0.0, points.toDoubleOrNull() ?: g.points))
                    // balance_at is cleared whenever the entered points differ from g.points,
                    // including when the text does not parse (null != g.points); otherwise the
                    // stored timestamp is sent back unchanged.
                    put("balance_at",
                        if (points.toDoubleOrNull() != g.points) "" else g.raw.s("balance_at"))
                    // Only sent when a birthday is set and converts to the dotted form; otherwise
                    // the key is absent.
                    DDate.ymdDot(DDate.isoYmd(birthday))?.let { put("birthday", it) }
                }
                // The group is posted only after the core edit succeeds. If the group call then
                // fails, the core fields are already saved and the sheet stays open with the
                // error.
                val r1 = Api.post("guests", body)
                if (r1 is ApiResult.Err) {
                    busy = false; error = r1.message; return@launch
                }
                // 2) group.
                val r2 = Api.post("guests/${g.id}/group",
                    buildJsonObject { put("group", group) })
                // busy is cleared on both outcomes before onSaved, so the sheet is never left
                // locked.
                busy = false
                if (r2 !is ApiResult.Err) onSaved() else error = r2.message
            }
        },
        confirmText = wt("guest_edit_save"),
        width = 640.dp,
        busy = busy,
        error = error,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("guest_name_label"), name, { name = it },
                modifier = Modifier.weight(1f))
            DField(wt("guest_phone_label"), phone, { phone = it },
                modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("guest_edit_visits_label"), visits, { visits = it },
                modifier = Modifier.weight(1f), number = true)
            DField(wt("guest_edit_spent_label"), spent, { spent = it },
                modifier = Modifier.weight(1f), number = true)
            DField(wt("guest_edit_stamps_label"), stamps, { stamps = it },
                modifier = Modifier.weight(1f), number = true)
            DField(wt("guest_edit_points_label"), points, { points = it },
                modifier = Modifier.weight(1f), number = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            MktDateField(wt("guest_birthday_label"), birthday,
                Modifier.weight(1f), onSet = { birthday = it })
            DField(wt("guest_group_label"), group, { group = it },
                modifier = Modifier.weight(1f),
                placeholder = wt("guest_group_placeholder"))
            // The dropdown only appears when known groups exist; the text field still accepts any
            // group name.
            if (groups.isNotEmpty()) {
                Box(contentAlignment = Alignment.TopStart) {
                    DIconButton(
                        icon = Icons.Outlined.ExpandMore,
                        contentDescription = wt("guest_group_label"),
                        size = h,
                        onClick = { groupMenu = true },
                    )
                    DropdownMenu(
                        expanded = groupMenu,
                        onDismissRequest = { groupMenu = false },
                        containerColor = NQ.white,
                    ) {
                        // Picking "—" clears the group to an empty string.
                        NoqtaDropdownItem("—") { group = ""; groupMenu = false }
                        groups.forEach { gg ->
                            NoqtaDropdownItem(gg) { group = gg; groupMenu = false }
                        }
                    }
                }
            }
        }
        MktHint(wt("guest_loyalty_hint"))
    }
}
