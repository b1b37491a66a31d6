/*
 * Returns a composable lambda with a ColumnScope receiver instead of drawing directly, so the
 * caller decides where it runs. The body reads the "days" entries of p twice: once to render them
 * and once to check whether there are none.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn

import com.google.gson.JsonObject

// Body of the tips fold: one block per day with its pool and breakdown,
// or a hint when there are no days.
internal fun TipsDaysContent(p: JsonObject): @Composable ColumnScope.() -> Unit = {
    Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) {
        // The divider is drawn only before entries after the first, so n days get n minus one
        // separators.
        p.os("days").forEachIndexed { i, d ->
            if (i > 0) HorizontalDivider(color = NQ.border)
            Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // The header joins the date from DDate.show, the tp_pool label and the moneyAzn
                // amount with a middle dot.
                Text("${DDate.show(d.s("day"))} · ${wt("tp_pool")} ${moneyAzn(d.d("pool"))}",
                    style = inter(13.sp, weight = FontWeight.SemiBold, color = NQ.black))
                // Smaller gray line whose text comes wholly from dayText for the same entry.
                Text(
                    dayText(d),
                    style = inter(12.sp, color = NQ.gray))
            }
        }
        // With no entries the loop above draws nothing, so only this hint appears.
        if (p.os("days").isEmpty()) SHint(wt("tp_none"))
    }
}
