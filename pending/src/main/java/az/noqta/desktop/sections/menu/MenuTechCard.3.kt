package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.History
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.inter

// ═══════════════════════════════════════════════════════════════════════════════
//  TECH-CARD SHEET
// ═══════════════════════════════════════════════════════════════════════════════

@Composable
fun MenuTechCardSheet(item: MItem, ings: List<MIng>, onClose: (Boolean) -> Unit) {
    val scope = rememberCoroutineScope()
    // Seeded once per composition. An empty tech card starts with one line for the first
    // ingredient, or with no lines when there are no ingredients.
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
    // A heat loss of zero or less shows as a blank field rather than "0".
    val heat = remember { mutableStateOf(if (item.heatLoss > 0) mq(item.heatLoss) else "") }
    val yieldText = remember { mutableStateOf(item.techYield?.toString() ?: "") }
    val busy = remember { mutableStateOf(false) }; val error = remember { mutableStateOf<String?>(null) }
    val history = remember { mutableStateOf(false) }

    // avtomatik çıxışı
    val rawSum = lines.sumOf { ln ->
        val ing = ing(ln.ingId)
        if (ing == null) 0.0 else {
            // Ingredients whose unit has no gram conversion, or that are not found, add 0 g. An
            // unparseable net amount also counts as 0.
            val g = MUnits.grams(ing.unit) ?: return@sumOf 0.0
            (mNum(ln.net) ?: 0.0) * ing.factor(ln.unitKey) * g
        }
    }
    // Clamped to 0..99 so the yield stays positive. For example, 500 g raw at 20% loss gives 400
    // g.
    val heatPct = (mNum(heat.value) ?: 0.0).coerceIn(0.0, 99.0)
    val autoYield = Math.round(rawSum * (100 - heatPct) / 100).toInt()

    // With no ingredients the save action is null, and the body below only shows a hint.
    DSheet(wtp("techcard_btn") + ": " + item.title, { onClose(false) },
        if (ings.isEmpty()) null else ::save, wt("techcard_save_btn"), 920.dp,
        saving = busy.value, saveError = error.value
    ) {
        if (ings.isEmpty()) { DNotice(wt("techcard_empty_hint"), false); return@DSheet }

        TcLinesEditor(lines, ings, ings, ::lineCost)

        Row(verticalAlignment = Alignment.CenterVertically) {
            DButton(wtp("techcard_add_line_btn").trim('+', ' '), Icons.Outlined.Add,
                onClick = { lines.add(TcLine(ingId = ings.first().id)) })
            Spacer(Modifier.weight(1f))
            DButton(wtp("tv_btn"), Icons.Outlined.History,
                onClick = { history.value = true })
        }
        HorizontalDivider(color = NQ.border)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("techcard_heat_loss"), heat.value, { heat.value = it }, Modifier.width(200.dp))
            DField(wt("techcard_yield"), yieldText.value, { yieldText.value = it }, Modifier.width(160.dp),
                if (autoYield > 0) autoYield.toString() else "")
            if (autoYield > 0) Box(Modifier.height(h), contentAlignment = Alignment.CenterStart) {
                Text(wt("techcard_yield_auto") + ": " + autoYield + " " + wt("techcard_g"),
                    style = inter(12.sp, color = NQ.gray))
            }
        }
        val cost = lines.sumOf { lineCost(it) ?: 0.0 }
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Rounded to two decimals, so 12.345 becomes 12.35.
                Text(wt("menu_cost_label") + ": " + cur(Math.round(cost * 100) / 100.0),
                    style = inter(13.sp, FontWeight.SemiBold, NQ.black))
                // Margin is shown only for a positive price, which keeps the division below from
                // dividing by zero. A price of 10 with a cost of 4 gives 6 (60%).
                if (item.price > 0) {
                    val m = item.price - cost
                    val pct = m / item.price * 100
                    Text(wt("menu_margin_label") + ": " + cur(Math.round(m * 100) / 100.0) + " (" + Math.round(pct) + "%)",
                        style = inter(13.sp, color = if (pct < (item.marginMin ?: -1000.0)) NQ.red else NQ.text2))
                }
            }
            nutritionLine(item.nutrition).takeIf { it.isNotEmpty() }?.let { n ->
                MHint(n + if (s(item.nutrition, "source") == "techcard") " · " + wt("nut_src_techcard") else "")
            }
        }
    }
    if (history.value) {
        // The second callback closes both sheets and reports true to onClose. Plain closing of the
        // main sheet reports false.
        MVersionsSheet("menu", item.id, item.title, { history.value = false }) { history.value = false; onClose(true) }
    }
}
