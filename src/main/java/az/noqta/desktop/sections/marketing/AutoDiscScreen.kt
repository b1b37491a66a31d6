package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.os
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.rememberLoad
import kotlinx.coroutines.launch

/** Automatic discount rules of the branch: a card grid with add, edit and delete. */
@Composable
fun AutoDiscScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    val editing = remember { mutableStateOf<Rule?>(null) }
    val deleting = remember { mutableStateOf<Rule?>(null) }
    var adding by remember { mutableStateOf(false) }
    var cats by remember { mutableStateOf(emptyMap<Int, String>()) }
    val (state, reload) = rememberLoad(ctx.branchId) {
        (Api.get("panel/category-list") as? ApiResult.Ok)?.let { r -> cats = Mkt.orderedCats(r.result.objs()).toMap() }
        Api.get("panel/autodisc-list", mapOf("branch_id" to ctx.branchId))
    }
    DPage(
        title = wt("nav_autodisc"), sub = wt("ad_lead"),
        actions = { DButton(wt("ad_add"), Icons.Outlined.Add, BtnKind.Primary, onClick = { adding = true }) },
    ) {
        DLoad(state, reload) { data -> AutoDiscScreenAutoDiscScreenClosure3x1(data.objs().map(Rule::of), cats, editing, deleting)(data) }
    }
    if (adding) RuleSheet(ctx.branchId, null, cats, { adding = false }, reload)
    editing.value?.let { RuleSheet(ctx.branchId, it, cats, { editing.value = null }, reload) }
    deleting.value?.let { r ->
        DConfirm(wt("ad_delete"), r.name, wt("ad_delete"), danger = true, onDismiss = { deleting.value = null },
            onConfirm = { deleting.value = null; scope.launch(block = AutoDiscScreenAutoDiscScreenClosure7x2x1x1(r, reload)) })
    }
}

/** One line telling what a rule gives and when: value or N+M, days, hours, minimum, group, categories. */
internal fun summary(r: Rule, cats: Map<Int, String>): String = listOfNotNull(
    if (r.mode == "nm") "${r.nmBuy}+${r.nmFree}" else if (r.kind == "pct") Mkt.num(r.value) + "%" else Mkt.money(r.value),
    r.days.takeIf { it.size < 7 }?.joinToString(", ") { wt("day_short_$it") },
    if (r.timeFrom.isNotBlank() || r.timeTo.isNotBlank()) "${r.timeFrom}–${r.timeTo}" else null,
    if (r.minTotal > 0) wt("ad_min") + " " + Mkt.money(r.minTotal) else null,
    r.group.ifBlank { null },
    r.catIds.mapNotNull { cats[it] }.takeIf { it.isNotEmpty() }?.joinToString(", "),
).joinToString(" · ")

/** Add or edit one rule; saving posts panel/autodisc-save. */
@Composable
internal fun RuleSheet(branchId: Int, rule: Rule?, cats: Map<Int, String>, onClose: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf(rule?.name ?: "") }
    var active by remember { mutableStateOf(rule?.active ?: true) }
    var mode by remember { mutableStateOf(rule?.mode ?: "discount") }
    var kind by remember { mutableStateOf(rule?.kind ?: "pct") }
    var value by remember { mutableStateOf(rule?.value?.let(Mkt::num) ?: "") }
    var nmBuy by remember { mutableStateOf((rule?.nmBuy ?: 1).toString()) }
    var nmFree by remember { mutableStateOf((rule?.nmFree ?: 1).toString()) }
    var days by remember { mutableStateOf(rule?.days?.toSet() ?: (1..7).toSet()) }
    var from by remember { mutableStateOf(rule?.timeFrom ?: "") }
    var to by remember { mutableStateOf(rule?.timeTo ?: "") }
    var minTotal by remember { mutableStateOf(rule?.minTotal?.takeIf { it > 0 }?.let(Mkt::num) ?: "") }
    var group by remember { mutableStateOf(rule?.group ?: "") }
    var catIds by remember { mutableStateOf(rule?.catIds?.map { it.toString() }?.toSet() ?: emptySet()) }
    val busy = remember { mutableStateOf(false) }
    val error: MutableState<String?> = remember { mutableStateOf(null) }
    DSheet(
        if (rule == null) wt("ad_add") else wt("ad_edit"), onClose,
        onSave = {
            busy.value = true
            error.value = null
            val payload = buildMap<String, Any> {
                rule?.let { put("id", it.id) }
                put("branch_id", branchId); put("name", name); put("active", active); put("mode", mode); put("kind", kind)
                put("value", value); put("nm_buy", nmBuy); put("nm_free", nmFree); put("days", days.sorted())
                put("time_from", from); put("time_to", to); put("min_total", minTotal); put("guest_group", group)
                put("category_ids", catIds.map { it.toInt() })
            }
            scope.launch(block = AutoDiscScreenRuleSheetClosure1x1x1(payload, onSaved, onClose, busy, error))
        },
        saveLabel = wt("ad_save"), busy = busy.value, canSave = name.isNotBlank(), error = error.value, width = 620.dp,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            DField(wt("ad_name"), name, { name = it })
            MktCheck(wt("ad_on"), active, onChange = { active = it })
            MktSegment(listOf("discount" to wt("ad_mode_discount"), "nm" to wt("ad_mode_nm")), mode, onSelected = { mode = it })
            if (mode == "nm") Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DField(wt("ad_nm_buy"), nmBuy, { nmBuy = it }, Modifier.weight(1f), digitsOnly = true)
                DField(wt("ad_nm_free"), nmFree, { nmFree = it }, Modifier.weight(1f), digitsOnly = true)
            } else Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                MktSegment(listOf("pct" to "%", "amount" to Mkt.symbol), kind, onSelected = { kind = it })
                DField(wt("ad_value"), value, { value = it }, Modifier.weight(1f), decimal = true)
            }
            MktLabel(wt("ad_days"))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                (1..7).forEach { d -> MktCheck(wt("day_short_$d"), d in days, onChange = { days = if (it) days + d else days - d }) }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DField(wt("ad_from"), from, { from = it }, Modifier.weight(1f), placeholder = "12:00")
                DField(wt("ad_to"), to, { to = it }, Modifier.weight(1f), placeholder = "15:00")
                DField(wt("ad_min"), minTotal, { minTotal = it }, Modifier.weight(1f), decimal = true)
            }
            DField(wt("ad_group"), group, { group = it })
            if (cats.isNotEmpty()) {
                MktLabel(wt("ad_cats"))
                MktCheckGrid(cats.toList(), catIds, onChange = { catIds = it })
            }
        }
    }
}
