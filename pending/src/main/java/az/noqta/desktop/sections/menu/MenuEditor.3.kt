package az.noqta.desktop.sections.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h

// One size row: its name, price, factor and own-tc fields,
// its own ingredient rows, and the add and remove buttons.
@Composable
private fun SizeRow(
    z: SizeDraft,
    ings: List<MIng>,
    onRemove: () -> Unit,
) {
    val sh = RoundedCornerShape(10.dp)
    Column(
        Modifier.fillMaxWidth().clip(sh).background(NQ.bg).border(1.dp, NQ.border, sh)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // fields row: three name fields + price
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // Names are keyed by lowercase language code, and a missing key shows as an empty
            // field.
            listOf("az", "en", "ru").forEach { l ->
                DField(
                    "${wt("size_name")} ${l.uppercase()}", z.names[l] ?: "",
                    { z.names[l] = it }, Modifier.weight(1f),
                )
            }
            DField(
                wtCur("size_price"), z.price,
                { z.price = it }, Modifier.width(110.dp),
            )
        }
        // factor + own tc toggle + remove
        Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The factor field is hidden while the size has its own tc, but z.factor keeps its
            // value, so turning the toggle off shows the old factor again.
            if (!z.ownTc) {
                DField(
                    wt("size_factor"), z.factor,
                    { z.factor = it }, Modifier.width(110.dp),
                )
            }
            // The box is field height so the checkbox lines up with the fields, which sit at the
            // row's bottom.
            Box(Modifier.height(h), contentAlignment = Alignment.CenterStart) {
                DCheck(wt("size_own_tc"), z.ownTc, { z.ownTc = it })
            }
            // The spacer pushes the remove button to the row's right end.
            Spacer(Modifier.weight(1f))
            DButton(wt("size_remove"), Icons.Outlined.Delete, onClick = onRemove)
        }
        if (z.ownTc) {
            // ingredient choices, with a dash entry for "none"
            val opts = listOf(0 to "\u2014") + ings.map { it.id to it.label }
            // Tc rows exist only in ownTc mode, and z.tc is not cleared when the toggle goes off.
            z.tc.forEach { l ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Id 0 is the dash entry, so an ingId of 0 means no ingredient is chosen.
                    MSearchPicker(opts, l.ingId, Modifier.weight(1f)) { l.ingId = it }
                    DInput(l.qty, { l.qty = it }, Modifier.width(110.dp), wt("size_tc_qty"))
                    MIconBox(Icons.Outlined.Close, NQ.red) { z.tc.remove(l) }
                }
            }
            Row {
                DButton(wt("size_tc_add"), Icons.Outlined.Add) { z.tc.add(SizeTcDraft()) }
            }
        }
    }
}
