/*
 * Provides Compose sheets for editing a menu item's tech card and for choosing and ordering a
 * dish's modifier groups, plus the line-edit and quantity/cost helpers they use. MenuTechCardSheet
 * builds a state list of TcLine from the item's saved tech card and hands it to TcLinesEditor. The
 * editor mutates those lines in place through the onXxx wrappers, which call the TcLine extension
 * functions. On every recomposition the sheet derives the automatic yield, total cost and margin
 * from the same list, and hands all its state to saveTechCard on save. MenuDishModsSheet loads the
 * group list, orders it once the data arrives, and passes the order and the picked ids to
 * saveDishMods.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.inter
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DSheet
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.draw.clip
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.os
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.rememberLoad
import com.google.gson.JsonObject
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

// Editor for the lines of a tech card: a header row and one row of pickers and inputs per line.
@Composable
fun TcLinesEditor(
    lines: MutableList<TcLine>,
    choices: List<MIng>,
    all: List<MIng>,
    cost: ((TcLine) -> Double?)? = null,
) {
    // Looks up in all rather than choices, so a line keeps its ingredient details even when that
    // ingredient is not offered in the picker; returns null when no id matches.
    fun ing(id: Int): MIng? = all.firstOrNull { it.id == id }

    // widths of the unit, gross, loss and net columns
    val w = listOf(150.dp, 100.dp, 80.dp, 100.dp)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // header
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The weighted ingredient header takes the leftover width, and the fixed widths from w
            // must match the row cells below, or the columns drift apart.
            Head(wt("techcard_ingredient"), width = null, modifier = Modifier.weight(1f))
            Head(wt("unit_label"), width = w[0])
            Head(wt("techcard_gross"), width = w[1])
            Head(wt("techcard_loss"), width = w[2])
            Head(wt("techcard_net"), width = w[3])
            // The cost header appears under the same cost != null condition as the cost cell in
            // each row, which keeps the columns aligned.
            if (cost != null) Head(wt("menu_cost_label"), width = 90.dp, end = true)
            Spacer(Modifier.width(h)) // remove-button column
        }

        // Picker options are rebuilt from choices on each recomposition, as (id, label) pairs.
        val opts = choices.map { it.id to it.label }
        lines.forEach { l ->
            val ing = ing(l.ingId)
            // An unknown ingredient falls back to a single placeholder unit with factor 1.0, so
            // the unit picker always has one option.
            val unitOpts = (ing?.units ?: listOf(MUnit("", "—", 1.0))).map { it.key to it.label }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Picking an ingredient goes through setIng, which also clears the line's unit
                // key, because the old unit may not exist for the new ingredient.
                MSearchPicker(opts, l.ingId, Modifier.weight(1f), onPick = { onIngredientPicked(l, it) })
                // The ingredient resolved for this recomposition is passed along; when it is null,
                // the unit change converts with factor 1.0.
                DPicker("", unitOpts, l.unitKey, { onUnitChanged(l, ing, it) }, width = w[0])
                // Gross and loss edits recalculate the line from gross, while a net edit
                // recalculates it from net, so the three fields stay linked.
                DInput(l.gross, { onGrossChanged(l, it) }, modifier = Modifier.width(w[1]))
                DInput(l.loss, { onLossChanged(l, it) }, modifier = Modifier.width(w[2]))
                DInput(l.net, { onNetChanged(l, it) }, modifier = Modifier.width(w[3]))
                if (cost != null) {
                    // Cost is recomputed per line on every recomposition; a null result is shown
                    // as a dash.
                    val pl = cost(l)
                    Text(pl?.let { cur(it) } ?: "—", style = inter(13.sp, color = NQ.text2),
                        modifier = Modifier.width(90.dp), textAlign = TextAlign.End)
                }
                // remove drops the first element equal to l from the shared list, which the sheet
                // also reads for its totals.
                MIconBox(Icons.Outlined.Close, NQ.red, onClick = { lines.remove(l) })
            }
        }
    }
}

/**
 * A null width leaves sizing to the caller's modifier, as with the weighted ingredient header; end
 * right-aligns the cost header. Every header stays on one line.
 */
@Composable
private fun Head(t: String, width: Dp?, modifier: Modifier = Modifier, end: Boolean = false) = Text(t,
    if (width != null) modifier.width(width) else modifier,
    style = inter(11.5.sp, FontWeight.SemiBold, NQ.Gray),
    textAlign = if (end) TextAlign.End else TextAlign.Start,
    maxLines = 1)

// ═══════════════════════════════════════════════════════════════════════════════
//  TECH-CARD SHEET
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
fun MenuTechCardSheet(item: MItem, ings: List<MIng>, onClose: (Boolean) -> Unit) {
    // The scope outlives single recompositions and is handed to saveTechCard for the save work.
    val scope = rememberCoroutineScope()
    fun ing(id: Int): MIng? = sheetIngById(ings, id)
    // A new instance of the closure class is built from ings on each call and applied to the line.
    fun lineCost(l: TcLine): Double? = MenuTechCardMenuTechCardSheetClosure3x1x1(ings).invoke(l)
    // remember has no keys, so the list is built only once per composition and later changes to
    // item or ings do not rebuild it. An empty tech card starts with one line for the first
    // ingredient, or with none when there are no ingredients. Otherwise each saved entry becomes a
    // line from its ingredient_id, qty, loss_pct and in fields.
    val lines = remember {
        mutableStateListOf<TcLine>().apply {
            if (item.techcard.isEmpty()) {
                if (ings.isNotEmpty()) add(TcLine(ingId = ings[0].id))
            } else {
                addAll(item.techcard.map { t ->
                    TcLine.from(i(t, "ingredient_id"), d(t, "qty"),
                        d(t, "loss_pct"), s(t, "in"),
                        ing(i(t, "ingredient_id")))
                })
            }
        }
    }
    // A heat loss of zero or less shows as an empty field instead of 0.
    val heat = remember { mutableStateOf(if (item.heatLoss > 0) mq(item.heatLoss) else "") }
    // A missing saved yield shows as an empty field.
    val yieldText = remember { mutableStateOf(item.techYield?.toString() ?: "") }
    val busy = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    // All sheet state is passed by reference, so saveTechCard can set busy and error and call
    // onClose.
    fun save() = saveTechCard(lines, scope, ings, busy, error, item, onClose, heat, yieldText)
    val history = remember { mutableStateOf(false) }

    // avtomatik çıxışı
    val rawSum = lines.sumOf { ln ->
        val ing = ing(ln.ingId)
        // Unknown ingredients, units without a gram conversion, and unparsable net values each add
        // 0. For example, net "200" with factor 1 and 1 g per unit adds 200. return@sumOf leaves
        // only the lambda for that one line.
        if (ing == null) 0.0 else {
            val g = MUnits.grams(ing.unit) ?: return@sumOf 0.0
            (mNum(ln.net) ?: 0.0) * ing.factor(ln.unitKey) * g
        }
    }
    // Heat loss is clamped to 0–99, so the computed yield can never turn negative.
    val heatPct = (mNum(heat.value) ?: 0.0).coerceIn(0.0, 99.0)
    // Example: rawSum 500 and heat "20" give 500 × 80 / 100 = 400. Math.round returns a Long, so
    // the result is converted to Int.
    val autoYield = Math.round(rawSum * (100 - heatPct) / 100).toInt()

    // With no ingredients, null is passed instead of save.
    DSheet(wtp("techcard_btn") + ": " + item.title, { onClose(false) },
        if (ings.isEmpty()) null else ::save, wt("techcard_save_btn"), 920.dp,
        saving = busy.value, saveError = error.value
    ) {
        // return@DSheet stops the content after the notice, so the code below can assume ings is
        // not empty.
        if (ings.isEmpty()) { DNotice(wt("techcard_empty_hint"), false); return@DSheet }

        // ings serves both as the picker choices and as the lookup list.
        TcLinesEditor(lines, ings, ings, ::lineCost)

        Row(verticalAlignment = Alignment.CenterVertically) {
            // trim strips leading and trailing '+' and space characters from the label. The new
            // line uses ings.first(), which cannot throw here because of the empty check above.
            DButton(wtp("techcard_add_line_btn").trim('+', ' '), Icons.Outlined.Add,
                onClick = { lines.add(TcLine(ingId = ings.first().id)) })
            Spacer(Modifier.weight(1f))
            DButton(wtp("tv_btn"), Icons.Outlined.History,
                onClick = { history.value = true })
        }
        HorizontalDivider(color = NQ.border)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("techcard_heat_loss"), heat.value, { heat.value = it }, Modifier.width(200.dp))
            // The computed yield is handed to the field only when it is positive, and blank
            // otherwise.
            DField(wt("techcard_yield"), yieldText.value, { yieldText.value = it }, Modifier.width(160.dp),
                if (autoYield > 0) autoYield.toString() else "")
            // The automatic-yield note is shown only for a positive value. Its box uses height h,
            // which keeps it level with the fields.
            if (autoYield > 0) Box(Modifier.height(h), contentAlignment = Alignment.CenterStart) {
                Text(wt("techcard_yield_auto") + ": " + autoYield + " " + wt("techcard_g"),
                    style = inter(12.sp, color = NQ.gray))
            }
        }
        // Lines without a cost count as 0, so the total stays defined when some lines are
        // incomplete.
        val cost = lines.sumOf { lineCost(it) ?: 0.0 }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Cost is rounded to two decimals before display: 12.345 × 100 = 1234.5 rounds to
                // 1235, giving 12.35.
                Text(wt("menu_cost_label") + ": " + cur(Math.round(cost * 100) / 100.0),
                    style = inter(13.sp, FontWeight.SemiBold, NQ.black))
                // The margin appears only for a positive price, which also avoids dividing by
                // zero.
                if (item.price > 0) {
                    val m = item.price - cost
                    // Example: price 10 and cost 4 give m = 6 and pct = 60. The text turns red
                    // below marginMin, and a missing marginMin uses −1000 as the threshold.
                    val pct = m / item.price * 100
                    Text(wt("menu_margin_label") + ": " + cur(Math.round(m * 100) / 100.0) + " (" + Math.round(pct) + "%)",
                        style = inter(13.sp, color = if (pct < (item.marginMin ?: -1000.0)) NQ.red else NQ.text2))
                }
            }
            // The nutrition hint appears only when nutritionLine is non-empty. It gets a suffix
            // when the nutrition source is "techcard".
            nutritionLine(item.nutrition).takeIf { it.isNotEmpty() }?.let { n ->
                MHint(n + if (s(item.nutrition, "source") == "techcard") " · " + wt("nut_src_techcard") else "")
            }
        }
    }
    if (history.value) {
        // The first callback only hides the versions sheet. The second also closes this sheet with
        // onClose(true).
        MVersionsSheet("menu", item.id, item.title, { history.value = false }) { history.value = false; onClose(true) }
    }
}

@Composable
fun MenuDishModsSheet(item: MItem, onClose: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()

    // The load is keyed on item.id, and reload is wired to the retry button.
    val (groups, reload) = rememberLoad(item.id) { Api.get("panel/modgroup-list") }

    // Ordered list + picked ids for this dish.
    val ordered = remember { mutableStateListOf<JsonObject>() }
    // The picked ids are seeded once from the item and are kept separate from the display order.
    val picked = remember { mutableStateOf(item.modgroupIds.toSet()) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // Rebuild the ordered list when data lands: existing assignments first
    // (in saved order), then the remaining groups.
    LaunchedEffect(groups) {
        // Nothing is rebuilt until the groups have loaded. Clearing first keeps a reload from
        // duplicating entries.
        val all = groups.loaded?.objs() ?: return@LaunchedEffect
        ordered.clear()
        // Saved ids come first, in their saved order, and ids with no matching group are dropped.
        // Example: modgroupIds [5, 2] and groups 1, 2, 3, 5 give the order 5, 2, 1, 3.
        val assigned = item.modgroupIds.mapNotNull { id -> all.firstOrNull { it.i("id") == id } }
        val rest = all.filter { it.i("id") !in item.modgroupIds }
        ordered.addAll(assigned + rest)
    }

    // This is false while loading or after a failure as well, so the save action is also withheld
    // in those states.
    val hasGroups = groups.loaded?.objs()?.isNotEmpty() == true

    DSheet(
        title = wt("mod_btn") + ": " + item.title,
        onDismiss = { onClose(false) },
        onSave = if (!hasGroups) null else ({ saveDishMods(ordered, scope, picked, busy, error, item, onClose) }),
        saveText =  wt("bl_save"),
        widthDp = 640.dp,
        busy = busy.value,
        error = error.value,
    ) {
        MHint(wt("mod_dish_title"))
        when (groups) {
            is Loadable.Loading -> Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = NQ.tealDark)
            }
            is Loadable.Failed -> {
                DNotice(groups.message)
                Row {
                    DButton( tr("retry"), Icons.Outlined.Refresh, onClick = reload)
                }
            }
            is Loadable.Loaded -> {
                if (!hasGroups) {
                    DNotice(wt("mod_none_yet_dish"), false)
                } else {
                    val sh = RoundedCornerShape(8.dp)
                    Column(Modifier.fillMaxWidth().clip(sh).border(1.dp, NQ.border, sh)) {
                        // Rows follow ordered, and the arrow buttons change that order, which
                        // saveDishMods receives.
                        ordered.forEachIndexed { idx, g ->
                            val gid = g.i("id")
                            Row(
                                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Checkbox(
                                    checked = gid in picked.value,
                                    onCheckedChange = { on -> picked.value = if (on) picked.value + gid else picked.value - gid },
                                    modifier = Modifier.size(20.dp),
                                    colors = CheckboxDefaults.colors(checkedColor = NQ.tealDark, uncheckedColor = NQ.faint),
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        mPick(g.s("name_az"), g.s("name_en"), g.s("name_ru")),
                                        style = inter(13.sp, FontWeight.SemiBold, NQ.black),
                                    )
                                    // Only "single" maps to the single label; any other mode,
                                    // including a missing one, shows the multi label.
                                    val mode = if (g.s("mode") == "single") wt("mod_mode_single") else wt("mod_mode_multi")
                                    val opts = g.os("options").joinToString(", ") {
                                        mPick(it.s("name_az"), it.s("name_en"), it.s("name_ru"))
                                    }
                                    Text("$mode · $opts", maxLines = 2, style = inter(12.sp, color = NQ.gray))
                                }
                                MIconBox(
                                    Icons.Outlined.ArrowUpward,
                                    tint = NQ.text2,
                                    enabled = idx > 0,
                                    onClick = {
                                        if (idx > 0) {
                                            // Swaps the group with the one above it. The guard
                                            // repeats enabled = idx > 0, so the first row never
                                            // reads index −1.
                                            val tmp = ordered[idx]; ordered[idx] = ordered[idx - 1]; ordered[idx - 1] = tmp
                                        }
                                    },
                                )
                            }
                            // Dividers go only between rows, not after the last one.
                            if (idx < ordered.size - 1) HorizontalDivider(color = NQ.border)
                        }
                    }
                }
            }
        }
    }
}

// Helper functions for the tech card editor and sheet: looking up ingredients, applying edits
// to a line, reading and writing the sheet's state values, and computing quantities and costs.

fun List<MIng>.ingById(id: Int): MIng? = firstOrNull { it.id == id }

// Choosing an ingredient clears the now-invalid unit; changing the unit converts with the
// chosen ingredient's unit factors.
fun TcLine.setIng(id: Int) { ingId = id; unitKey = "" }
/**
 * A missing ingredient or unit key falls back to factor 1.0.
 */
fun TcLine.changeUnitWith(i: MIng?, k: String) {
    changeUnit(k) { key -> i?.factor(key) ?: 1.0 }
}

/** Editing gross or loss recalculates the line from gross. */
fun TcLine.applyGross(g: String) { gross = g; fromGross() }
/**
 * Loss also recalculates from gross, because loss applies to the gross amount.
 */
fun TcLine.applyLoss(l: String) { loss = l; fromGross() }
/** Editing net recalculates the line from net. */
fun TcLine.applyNet(n: String) { net = n; fromNet() }

fun sheetIngById(ings: List<MIng>, id: Int): MIng? = ings.firstOrNull { it.id == id }

private var heat by mutableStateOf("medium")

private var yieldText by mutableStateOf("")

private var busy by mutableStateOf(false)

private var error by mutableStateOf("")

private var history by mutableStateOf(false)

/** Qty = entered gross times the selected unit's factor, rounded to 6 decimals.
 *  Cost of line = qty × ingredient cost. */
fun sheetQty(ings: List<MIng>, line: TcLine): Double? {
    // Blank or unparsable gross gives no quantity.
    val g = mNum(line.gross) ?: return null
    // Zero or negative gross also gives null, which the editor shows as a dash.
    if (g <= 0) return null
    val f = sheetIngById(ings, line.ingId)?.factor(line.unitKey) ?: 1.0
    // Example: gross "0.25" with factor 1000 gives 250.0. Rounding to six decimals trims
    // floating-point noise from the multiplication.
    return Math.round(g * f * 1_000_000) / 1e6
}

fun sheetLineCost(ings: List<MIng>, line: TcLine): Double? {
    // Cost is null when either the quantity or the ingredient is missing, and the sheet then
    // counts that line as 0.
    val q = sheetQty(ings, line) ?: return null
    val ing = sheetIngById(ings, line.ingId) ?: return null
    return q * ing.cost
}

// The line edits under the names TcLinesEditor calls them by.
private fun onIngredientPicked(l: TcLine, id: Int) = l.setIng(id)
private fun onUnitChanged(l: TcLine, ing: MIng?, key: String) = l.changeUnitWith(ing, key)
private fun onGrossChanged(l: TcLine, v: String) = l.applyGross(v)
private fun onLossChanged(l: TcLine, v: String) = l.applyLoss(v)
private fun onNetChanged(l: TcLine, v: String) = l.applyNet(v)
/**
 * These internal aliases expose the same quantity and cost calculations under other names.
 */
internal fun qty(ings: List<MIng>, line: TcLine): Double? = sheetQty(ings, line)
internal fun menuTechCardSheetLineCost(ings: List<MIng>, line: TcLine): Double? = sheetLineCost(ings, line)
