/*
 * Renders an editable list of party-size rules from the form's `rules` list of string pairs, after
 * a wrapping row whose content comes from a sibling composable class given the same form. Every
 * edit, removal or addition assigns a new list to `form.rules` rather than changing the old one in
 * place.
 */
package az.noqta.desktop.sections.pos

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** Section content editing the party-size rules of a reservation form. */
internal class PosReservationsResSettingsClosure3x1x3(private val c: ResForm) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke(section: ColumnScope) {
        val form = c

        // Items wrap onto further lines when the width runs out, with 10dp gaps both across and
        // between lines.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = PosReservationsResSettingsClosure3x1x3x1(c)
        )

        Text(wt("res_s_rules"), style = inter(12f.sp, FontWeight.Medium, NQ.gray))

        // Each rule is (guests from, minutes); inputs keep digits only
        form.rules.forEachIndexed { i, (g, mn) ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(wt("res_s_rule_from"), style = inter(13f.sp, color = NQ.black))
                // Only the pair at index i is rebuilt, with its minutes kept; typing "1a2" into
                // rule 1 stores "12" as its guest count.
                DInput(g, { v -> form.rules = form.rules.mapIndexed { j, x -> if (j == i) v.filter { it.isDigit() } to x.second else x } }, Modifier.width(70.dp))
                Text("${wt("res_s_rule_guests")} →", style = inter(13f.sp, color = NQ.black))
                DInput(mn, { v -> form.rules = form.rules.mapIndexed { j, x -> if (j == i) x.first to v.filter { it.isDigit() } else x } }, Modifier.width(80.dp))
                Text(wt("res_min"), style = inter(13f.sp, color = NQ.black))
                // Removal is by position, so deleting index 1 from three rules leaves the former
                // rules 0 and 2 at indices 0 and 1.
                DIconButton(Icons.Outlined.Close, tint = NQ.faint) { form.rules = form.rules.filterIndexed { j, _ -> j != i } }
            }
        }
        Row {
            // Each press appends the same default pair at the end (5 guests, 150 minutes), even if
            // an equal rule already exists.
            DButton(wt("res_s_rule_add"), Icons.Outlined.Add) { form.rules = form.rules + ("5" to "150") }
        }
    }
}
