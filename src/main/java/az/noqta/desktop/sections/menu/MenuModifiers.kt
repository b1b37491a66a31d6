/*
 * Lists modifier groups with search, export, an add/edit sheet and a delete confirmation.
 * MenuModifiersScreen owns the shared state: a reload tick, the loaded groups, the ingredient
 * list, the search text and the add, edit and delete flags. A LaunchedEffect keyed on the tick
 * fills groups and ingredients. ModSheet keeps its own draft of one group and posts it to
 * panel/modgroup-save; on success its onSaved clears the sheet flags and bumps the tick, which
 * reloads the list. Deleting also receives the tick so it can trigger a reload.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.DSwitch
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/* Modifier groups: list with search and export, add/edit sheet and delete confirmation. */

private fun optName(o: JsonObject): String = mPick(s(o, "name_az"), s(o, "name_en"), s(o, "name_ru"))
/**
 * Returns an empty suffix when the option has no ingredient_id or that id is not among the loaded
 * ingredients; otherwise it shows name, formatted quantity and unit, with a missing qty read as
 * 0.0. For an option with ingredient 4, where ingredient 4 is "Cheese" in "g" with qty 30, it
 * gives " · Cheese " + mq(30.0) + " g".
 */
private fun ingText(ings: MutableState<List<MIng>>, o: JsonObject): String {
    val ingId = inn(o, "ingredient_id") ?: return ""
    val ing = ings.value.firstOrNull { it.id == ingId } ?: return ""
    return " · ${ing.name} ${mq(dn(o, "qty") ?: 0.0)} ${ing.unit}"
}

/**
 * Joins the option name, a " +" price part only when the price is non-zero, and the ingredient
 * suffix; the export button uses it to build the options column.
 */
internal fun optText(ings: MutableState<List<MIng>>, o: JsonObject): String =
    optName(o) + (if (d(o, "price") != 0.0) " +" + cur(d(o, "price")) else "") + ingText(ings, o)

// Bumping the tick restarts the loading effect.
internal fun reloadModifiers(tick: MutableState<Int>) {
    tick.value = tick.value + 1
}
/**
 * Has the same effect as reloadModifiers, so either name restarts the same loading effect.
 */
internal fun reloadMenuModifiers(tick: MutableState<Int>) = reloadModifiers(tick)

/**
 * Everything is remembered here so recompositions keep the list, the drafts and the dialog flags;
 * groups starts as Loading until the effect completes.
 */
@Composable
fun MenuModifiersScreen(ctx: Ctx) {
    rememberMInfo()
    val scope = rememberCoroutineScope()
    val tick = remember { mutableStateOf(0) }
    val groups = remember { mutableStateOf<Loadable<List<ModGroup>>>(Loadable.Loading) }
    val ings = remember { mutableStateOf<List<MIng>>(emptyList()) }
    // Compose runs this on first composition and again each time tick.value changes, cancelling a
    // run still in progress, so bumping the tick is the only reload path.
    LaunchedEffect(tick.value) { coroutineScope(MenuModifiersMenuModifiersScreenClosure1x1x1(ings, groups)) }

    val search = remember { mutableStateOf("") }
    val editing = remember { mutableStateOf<ModGroup?>(null) }
    val adding = remember { mutableStateOf(false) }
    val askDelete = remember { mutableStateOf<ModGroup?>(null) }

    // Export rows are built from groups only once they are loaded, so exporting while loading
    // yields no rows; the columns are name, rule, options joined with ", ", and usedBy.
    DPage(wt("mod_heading"), wt("mod_lead"), actions = {
        DSearch(search.value, { search.value = it })
        DExportButton("noqta-modifiers", listOf(wt("mod_set_name"), wt("mod_mode"), wt("mod_options"), wt("mod_used_by"))) {
            (groups.value.loaded ?: emptyList()).map { g ->
                listOf(g.name, g.rule, g.options.joinToString(", ") { optText(ings, it) }, g.usedBy.toString())
            }
        }
        DButton(wt("mod_add"), Icons.Outlined.Add, BtnKind.Primary) { adding.value = true }
    }) {
        // The body receives the shared states so list rows can filter by search, open the sheet
        // through editing and request deletion through askDelete.
        MBody { MenuModifiersMenuModifiersScreenClosure3x1(groups, tick, search, editing, ings, askDelete)(this) }
    }

    // One sheet serves both add (editing null) and edit; both callbacks clear both flags so the
    // sheet closes, and only a successful save reloads.
    if (adding.value || editing.value != null) ModSheet(editing.value, ings.value,
        onCancel = { adding.value = false; editing.value = null },
        onSaved = { adding.value = false; editing.value = null; reloadModifiers(tick) })
    // askDelete is cleared before the launch, so the dialog closes at once while the request runs
    // with the chosen group and the tick.
    askDelete.value?.let { g ->
        DConfirm(wt("mod_delete_confirm"), g.name, wt("menu_delete_btn"), danger = true,
            onDismiss = { askDelete.value = null }, onConfirm = { askDelete.value = null; scope.launch(block = MenuModifiersMenuModifiersScreenClosure6x2x1x1(g, tick)) })
    }
}

/**
 * The draft is seeded from g once through remember with no key; a null g means a new group.
 */
@Composable
private fun ModSheet(g: ModGroup?, ings: List<MIng>, onCancel: () -> Unit, onSaved: () -> Unit) {
    val scope = rememberCoroutineScope()
    val az = remember { mutableStateOf(g?.az ?: "") }
    val en = remember { mutableStateOf(g?.en ?: "") }
    val ru = remember { mutableStateOf(g?.ru ?: "") }
    // A new group starts as "single"; "multi" applies only when editing a group whose single flag
    // is false.
    val mode = remember { mutableStateOf(if (g != null && !g.single) "multi" else "single") }
    // A new group defaults to required; an existing one is required when its minSel is above zero.
    val required = remember { mutableStateOf(g?.let { it.minSel > 0 } ?: true) }
    val minSel = remember { mutableStateOf(g?.minSel?.toString() ?: "0") }
    val maxSel = remember { mutableStateOf(g?.maxSel?.toString() ?: "1") }
    val options = remember {
        mutableStateListOf<OptDraft>().apply {
            // A zero price becomes a blank field, and a missing ingredient_id becomes 0, which the
            // picker treats as no stock link.
            g?.options?.forEach { o ->
                add(OptDraft(i(o, "k"), s(o, "name_az"), s(o, "name_en"), s(o, "name_ru"), if (d(o, "price") != 0.0) mq(d(o, "price")) else "", inn(o, "ingredient_id") ?: 0, mField(dn(o, "qty"))))
            }
            // At least one blank row is shown, so a new group opens with an option row to fill in.
            if (isEmpty()) add(OptDraft())
        }
    }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val title = if (g == null) wt("mod_add") else g.name

    fun save() {
        error.value = null
        val single = mode.value == "single"
        // Options keep their on-screen order; a blank or unparsable price is sent as 0.0.
        // ingredient_id goes out only when ingId > 0, and qty is dropped if it does not parse.
        val opts = options.map { o ->
            linkedMapOf<String, Any?>("k" to o.k, "name_az" to o.az, "name_en" to o.en, "name_ru" to o.ru, "price" to (mNum(o.price) ?: 0.0)).also { m ->
                if (o.ingId > 0) { m["ingredient_id"] = o.ingId; mNum(o.qty)?.let { m["qty"] = it } }
            }
        }
        val req = buildMap<String, Any?> {
            put("name_az", az.value); put("name_en", en.value); put("name_ru", ru.value)
            put("mode", mode.value)
            // In single mode, min_sel comes from the switch and max_sel is fixed at "1". In multi
            // mode the typed text is sent, with blanks becoming "0" and "1"; for example, min ""
            // and max "3" send "0" and "3".
            put("min_sel", if (single) (if (required.value) "1" else "0") else minSel.value.ifEmpty { "0" })
            put("max_sel", if (single) "1" else maxSel.value.ifEmpty { "1" })
            put("options", mJson(opts))
            // The id is included only when editing, so its absence marks a create.
            g?.let { put("id", it.id) }
        }
        // busy is set before the request and cleared on either outcome; on Err the message stays
        // in the sheet and the sheet stays open.
        busy.value = true
        scope.launch {
            val r = Api.post("panel/modgroup-save", req)
            busy.value = false
            when (r) {
                is ApiResult.Ok -> { Toast.show(wt("mod_saved")); onSaved() }
                is ApiResult.Err -> { error.value = r.message }
            }
        }
    }

    DSheet(title, onClose = onCancel, onSave = ::save, saveLabel = wt("bl_save"), width = 900.dp, busy = busy.value, error = error.value) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("mod_set_name") + " (AZ)", az.value, { az.value = it }, modifier = Modifier.weight(1f))
            DField(wt("mod_set_name") + " (EN)", en.value, { en.value = it }, modifier = Modifier.weight(1f))
            DField(wt("mod_set_name") + " (RU)", ru.value, { ru.value = it }, modifier = Modifier.weight(1f))
        }
        MLabel(wt("mod_mode"))
        MSegmented(listOf("single" to wt("mod_mode_single"), "multi" to wt("mod_mode_multi")), mode.value, Modifier.width(420.dp)) {
            // Switching to single resets maxSel to "1"; minSel is kept but ignored on save while
            // in single mode.
            mode.value = it; if (it == "single") maxSel.value = "1"
        }
        MHint(if (mode.value == "single") wt("mod_mode_single_hint") else wt("mod_mode_multi_hint"))
        if (mode.value == "single") {
            DSwitch(wt("mod_required_hint"), required.value, { required.value = it })
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                DField(wt("mod_min"), minSel.value, { minSel.value = it }, modifier = Modifier.width(110.dp))
                DField(wt("mod_max"), maxSel.value, { maxSel.value = it }, modifier = Modifier.width(110.dp))
            }
        }

        HorizontalDivider(color = NQ.border)
        MLabel(wt("mod_options"))
        MHint(wt("mod_options_hint"))
        // Picker entries pair an ingredient id with a label, and id 0 is the no-stock choice
        // listed first.
        val ingOpts = listOf(0 to wt("mod_no_stock")) + ings.map { it.id to "${it.name} (${it.unit})" }
        options.forEachIndexed { idx, o ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                DInput(o.az, { o.az = it }, modifier = Modifier.weight(1f), placeholder = wt("mod_option_name") + " AZ")
                DInput(o.en, { o.en = it }, modifier = Modifier.weight(1f), placeholder = wt("mod_option_name") + " EN")
                DInput(o.ru, { o.ru = it }, modifier = Modifier.weight(1f), placeholder = wt("mod_option_name") + " RU")
                DInput(o.price, { o.price = it }, modifier = Modifier.width(80.dp), placeholder = "+" + MInfo.symbol)
                MSearchPicker(ingOpts, o.ingId, modifier = Modifier.width(170.dp)) { o.ingId = it }
                // The qty input appears only for a linked ingredient; the spacer of the same width
                // keeps the later columns aligned.
                if (o.ingId > 0) DInput(o.qty, { o.qty = it }, modifier = Modifier.width(80.dp), placeholder = wt("mod_qty"))
                else Spacer(Modifier.width(80.dp))
                // Moves the row up by swapping it with the previous one; the idx > 0 check keeps
                // the first row in place.
                MIconBox(Icons.Outlined.ArrowUpward, NQ.text2, idx > 0) { if (idx > 0) { val t = options[idx]; options[idx] = options[idx - 1]; options[idx - 1] = t } }
                // Removes that draft object, so every row can be deleted and save would then send
                // an empty options list.
                MIconBox(Icons.Outlined.Close, NQ.red) { options.remove(o) }
            }
        }
        Row(horizontalArrangement = Arrangement.Start) {
            // Appends a blank draft at the end of the list.
            DButton(wt("mod_option_add"), Icons.Outlined.Add) { options.add(OptDraft()) }
        }
    }
}
