package az.noqta.desktop.sections.stock

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.H
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

@Composable
private fun LineRow(
    r: IpRow,
    ings: List<SIng>,
    onPick: (ingredientId: Int) -> Unit,
    onCreate: () -> Unit,
    onRemove: () -> Unit,
) {
    // Null when the line has no match or holds a sentinel id; the converted-quantity preview then
    // stays hidden.
    val ing = ings.firstOrNull { it.id == r.ingredientId }
    // The total comes from the raw qty and price text, not from the factor-converted amount, e.g.
    // qty 3 at price 2.5 gives 7.5.
    val sum = pn(r.qty) * pn(r.price)
    Row(
        Modifier
            .fillMaxWidth()
            .background(if (r.unknown) NQ.softAmber else Color.Transparent)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Name + provenance hint
        Column(
            Modifier.width(250.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            DInput(
                r.name, { r.name = it }, Modifier.fillMaxWidth(),
                wt("ii_line_name"),
            )
            // The "manual" source shows no hint, and an unrecognised source marks the line as not
            // found only when it is unknown.
            val via = when (r.via) {
                "manual" -> ""
                "ai" -> tr("inv_via_ai")
                "name" -> tr("inv_via_name")
                "alias" -> tr("inv_via_alias")
                else -> if (r.unknown) tr("inv_not_found") else ""
            }
            // Blank parts are dropped so the separator never appears on its own or doubled.
            val hint = listOfNotNull(
                r.l.unit.takeIf { it.isNotBlank() }, via.takeIf { it.isNotBlank() },
            ).joinToString(" · ")
            if (hint.isNotBlank()) Text(
                hint, style = inter(11.5.sp, color = if (r.unknown) NQ.amberText else NQ.gray),
            )
            // Any check value other than "sum" or "unclear" adds no warning.
            if (r.l.check == "sum" || r.l.check == "unclear") {
                Text(
                    "⚠ " + tr(if (r.l.check == "sum") "inv_check_sum" else "inv_check_unclear"),
                    style = inter(11.5.sp, FontWeight.SemiBold, NQ.amberText),
                )
            }
        }

        // Ingredient match
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            SIngPicker(
                ings, r.ingredientId, onPick, Modifier.fillMaxWidth(),
                listOf(0 to ("— " + tr("inv_skip") + " —"), -1 to tr("inv_create_other")),
                tr("inv_pick_ing"),
            )
            // Unmatched line with a suggested new ingredient: offer to create it
            val suggested = r.l.new
            if (r.unknown && suggested != null) {
                // A suggestion with a pack size is described by its pack name, or by quantity and
                // unit when that name is blank, e.g. "6 kg"; without a pack size only the unit is
                // shown.
                val specText = if (suggested.packQty > 0)
                    suggested.packName.ifBlank { SF.q(suggested.packQty) + " " + suggested.unit }
                else suggested.unit
                Text(
                    tr("inv_create", suggested.name, specText),
                    style = inter(13.sp, FontWeight.SemiBold, NQ.tealText),
                    modifier = Modifier.clip(RoundedCornerShape(6.dp))
                        .clickable(onClick = onCreate)
                        .pointerHoverIcon(PointerIcon.Hand)
                        .padding(horizontal = 2.dp, vertical = 3.dp),
                )
            }
            // The remember checkbox and converted-quantity preview appear only for matched lines;
            // unknown lines show the create offer instead.
            if (!r.unknown) Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                DCheck(tr("inv_remember"), r.remember, { r.remember = it })
                // The converted amount is shown only when the factor changes something and qty is
                // positive, e.g. qty 2 with factor 500 reads "= 1000" in the ingredient's unit.
                if (ing != null && pn(r.factor) != 1.0 && pn(r.qty) > 0) {
                    Text(
                        "= " + SF.q(pn(r.qty) * pn(r.factor)) + " ${ing.unit}",
                        style = inter(12.sp, color = NQ.gray),
                    )
                }
            }
        }

        DInput(r.factor, { r.factor = it }, Modifier.width(76.dp), numeric = true)
        DInput(r.qty, { r.qty = it }, Modifier.width(90.dp), numeric = true)
        DInput(r.price, { r.price = it }, Modifier.width(100.dp), numeric = true)
        DPicker(
            "", SVat.options(r.vat), r.vat, { r.vat = it },
            width = 110.dp,
        )
        Box(Modifier.width(100.dp).height(H), contentAlignment = Alignment.CenterEnd) {
            // A zero or negative total leaves the cell empty rather than printing it.
            Text(
                if (sum > 0) sm(sum) else "",
                style = inter(13.sp, FontWeight.SemiBold, NQ.black),
                textAlign = TextAlign.End,
            )
        }
        Box(Modifier.size(28.dp, H), contentAlignment = Alignment.Center) {
            DIconButton(Icons.Outlined.Close, wt("ii_remove_line"), size = 28.dp, onClick = onRemove)
        }
    }
}
