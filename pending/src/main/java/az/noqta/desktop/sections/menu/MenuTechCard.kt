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

// Editor for the lines of a tech card: a header row and one row of pickers and inputs per line.
@Composable
fun TcLinesEditor(
    lines: MutableList<TcLine>,
    choices: List<MIng>,
    all: List<MIng>,
    cost: ((TcLine) -> Double?)? = null,
) {
    fun ing(id: Int): MIng? = all.firstOrNull { it.id == id }

    // widths of the unit, gross, loss and net columns
    val w = listOf(150.dp, 100.dp, 80.dp, 100.dp)

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // header
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Head(wt("techcard_ingredient"), width = null, modifier = Modifier.weight(1f))
            Head(wt("unit_label"), width = w[0])
            Head(wt("techcard_gross"), width = w[1])
            Head(wt("techcard_loss"), width = w[2])
            Head(wt("techcard_net"), width = w[3])
            // Header widths must match the row cells below: 90.dp for cost, and `h` for the remove
            // button.
            if (cost != null) Head(wt("menu_cost_label"), width = 90.dp, end = true)
            Spacer(Modifier.width(h)) // remove-button column
        }

        // Picker options come from `choices`, but units are looked up in `all`, so a line whose
        // ingredient is not offered still shows its units.
        val opts = choices.map { it.id to it.label }
        lines.forEach { l ->
            val ing = ing(l.ingId)
            // An ingredient id missing from `all` falls back to one placeholder unit labelled "—",
            // so the unit picker still shows a choice.
            val unitOpts = (ing?.units ?: listOf(MUnit("", "—", 1.0))).map { it.key to it.label }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                MSearchPicker(opts, l.ingId, Modifier.weight(1f), onPick = { onIngredientPicked(l, it) })
                DPicker("", unitOpts, l.unitKey, { onUnitChanged(l, ing, it) }, width = w[0])
                DInput(l.gross, { onGrossChanged(l, it) }, modifier = Modifier.width(w[1]))
                DInput(l.loss, { onLossChanged(l, it) }, modifier = Modifier.width(w[2]))
                DInput(l.net, { onNetChanged(l, it) }, modifier = Modifier.width(w[3]))
                if (cost != null) {
                    val pl = cost(l)
                    // A null cost shows "—" rather than a number.
                    Text(pl?.let { cur(it) } ?: "—", style = inter(13.sp, color = NQ.text2),
                        modifier = Modifier.width(90.dp), textAlign = TextAlign.End)
                }
                // Removal runs in the click handler, after `forEach` has finished composing the
                // rows.
                MIconBox(Icons.Outlined.Close, NQ.red, onClick = { lines.remove(l) })
            }
        }
    }
}
