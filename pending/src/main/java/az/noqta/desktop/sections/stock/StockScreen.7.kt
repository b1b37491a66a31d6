package az.noqta.desktop.sections.stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.num

/**
 * Semi-product production: the warehouse picker, the lines of semi-products to produce with a
 * write-off preview of their recipe ingredients, and the production journal.
 */
@Composable
private fun ProductionCard(model: StockModel, onConfirm: (SConfirmReq) -> Unit) {
    val scope = rememberCoroutineScope()
    // Only semis with a positive yield and a mode other than "expand" can be produced, because the
    // preview divides recipe amounts by the yield.
    val semis = model.ings.filter { it.semi != 0 && it.semiMode != "expand" && (it.semiYield ?: 0.0) > 0 }
    val byId = model.ings.associateBy { it.id }
    val lines = remember { mutableStateListOf<ProdLine>() }
    var whId by remember { mutableStateOf(model.currentWh) }
    var busy by remember { mutableStateOf(false) }
    var journalOpen by remember { mutableStateOf(false) }
    LaunchedEffect(model.wh) { whId = model.currentWh }

    // Start over with one line for the first semi when there are no lines or a line points at a semi that is gone.
    LaunchedEffect(semis.map { it.id }) {
        if (semis.isNotEmpty() && (lines.isEmpty() || lines.any { l -> semis.none { it.id == l.semiId } })) {
            lines.clear(); lines.add(ProdLine(semis.first().id))
        }
    }

    // Preview: write-off by raw product + aggregate cost.
    val preview = run {
        var cost = 0.0
        // LinkedHashMap keeps raw products in the order they first appear, so the preview text
        // keeps a stable order.
        val need = LinkedHashMap<Int, Double>()
        lines.forEach { l ->
            val ing = byId[l.semiId] ?: return@forEach
            // A blank, non-numeric, zero or negative qty leaves that line out of the preview.
            val n = num(l.qty)?.takeIf { it > 0 } ?: return@forEach
            // byId covers every ingredient, not just the filtered semis, so the yield is checked
            // again before dividing.
            val y = ing.semiYield?.takeIf { it > 0 } ?: return@forEach
            cost += ing.cost * n
            // Each recipe amount is for one yield batch, so it is scaled by qty / yield. For
            // example, 2 kg in the recipe with yield 4 and qty 6 gives 2 / 4 × 6 = 3 kg. Lines
            // that share a raw product add into one entry.
            ing.recipe.forEach { r -> need[r.ingredientId] = (need[r.ingredientId] ?: 0.0) + (r.qty / y) * n }
        }
        // Raw products whose id is not in the ingredient list are left out of the text.
        val parts = need.entries.mapNotNull { (id, q) -> byId[id]?.let { "${it.name} ${SF.q4(q)} ${it.unit}" } }
        // An empty string hides the preview row below.
        if (parts.isEmpty()) "" else "${wt("semi_will_write_off")}: ${parts.joinToString(", ")} · ${wt("semi_cost_label")} ≈ ${sm(cost)}"
    }

    SCard(wt("semi_produce_title"),
        actions = {
            if (semis.isNotEmpty()) {
                // The warehouse picker only shows when there is more than one warehouse to choose
                // from.
                if (model.whs.size > 1) {
                    DPicker(value = whId, onChange = { whId = it }, items = model.whs.map { it.id to it.name },
                        placeholder = "", width = 170.dp)
                }
                DButton(wl("pr_more"), Icons.Outlined.Add) {
                    semis.firstOrNull()?.let { lines.add(ProdLine(it.id)) }
                }
                DButton(wt("semi_produce_btn"), kind = BtnKind.Primary, disabled = busy) { produce(false) }
            }
        },
        body = {
            if (semis.isEmpty()) {
                Text(wt("semi_none"), style = inter(13.sp, color = NQ.gray))
            } else {
            lines.forEach { l ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    DPicker(value = l.semiId, onChange = { l.semiId = it },
                        items = semis.map { it.id to "${it.name} (${it.unit})" },
                        placeholder = "", width = 300.dp)
                    DInput(value = l.qty, onValueChange = { l.qty = it },
                        modifier = Modifier.width(120.dp), placeholder = wt("semi_qty"),
                        numeric = true)
                    Text(byId[l.semiId]?.unit ?: "", modifier = Modifier.widthIn(min = 30.dp),
                        style = inter(13.sp, color = NQ.gray))
                    // The remove button only shows when there is more than one line, so at least
                    // one line always stays.
                    if (lines.size > 1) DIconButton(Icons.Outlined.Close) { lines.remove(l) }
                }
            }
            if (preview.isNotEmpty()) Text(preview, style = inter(12.sp, color = NQ.gray))
            }
            if (model.productions.isNotEmpty()) {
                SDisclosure("${wt("pr_journal")} (${model.productions.size})", journalOpen, { journalOpen = !journalOpen }) {
                    ProductionJournalContent(model, onConfirm)
                }
            }
        })
}
