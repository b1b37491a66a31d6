package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DError
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject

@Composable
private fun HistorySheet(c: Gift, onClose: () -> Unit) {
    // Bumped to reload the history after a failure
    var tick by remember { mutableStateOf(0) }
    // Starts as Loading on first composition; a retry leaves the previous state on screen until
    // the new result replaces it.
    var state by remember { mutableStateOf<Loadable<List<JsonObject>>>(Loadable.Loading) }
    // Keyed on tick, so incrementing it from the error view cancels nothing and reruns the fetch;
    // a recomposition alone never refetches.
    LaunchedEffect(tick) {
        state = load(Api.get("panel/giftcard-moves", mapOf("id" to c.id))) { it.obj().os("moves") }
    }
    // Title joins the card code and the history label with a middle dot.
    DSheet(c.code + " \u00b7 " + wt("gc_history"), onClose, width = 660.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            MktBadge(wt("gc_state_" + c.status), statusColor(c.status))
            Text(
                wt("gc_nominal") + ": " + Mkt.money(c.nominal) + " \u00b7 " + wt("gc_balance") + ": " + Mkt.money(c.balance),
                style = inter(13.sp, color = NQ.text2)
            )
        }
        // An empty message hides the hint line entirely.
        if (c.message.isNotEmpty()) {
            MktHint(wt("gc_message") + ": " + c.message)
        }
        when (val s = state) {
            is Loadable.Loading -> Box(Modifier.fillMaxWidth().height(100.dp)) { DLoading() }
            is Loadable.Failed -> Box(Modifier.fillMaxWidth().height(200.dp)) { DError(s.message) { tick++ } }
            is Loadable.Loaded -> Column {
                // Moves render in the order the server returns them, each followed by a divider,
                // including after the last row.
                s.value.forEach { m ->
                    val amount = m.d("amount")
                    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(Mkt.dt(m.s("at")), Modifier.width(140.dp), style = inter(13.sp, color = NQ.gray))
                        // The order number is only appended when order_id is above zero, and the
                        // "by" part only when that field is present, so a bare move shows just its
                        // kind label.
                        Text(
                            wt("gc_k_" + m.s("kind")) +
                                (if (m.i("order_id") > 0) " \u00b7 #" + m.i("order_id") else "") +
                                (m.sn("by")?.let { " \u00b7 $it" } ?: ""),
                            Modifier.weight(1f),
                            style = inter(13.sp, color = NQ.black),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Positive amounts get an explicit "+"; negatives keep the sign from
                        // formatting and show red, and zero shows green with no sign.
                        Text(
                            (if (amount > 0.0) "+" else "") + Mkt.money(amount),
                            style = inter(13.sp, FontWeight.SemiBold, if (amount < 0.0) NQ.red else NQ.green)
                                .copy(fontFeatureSettings = "tnum")
                        )
                    }
                    HorizontalDivider(color = NQ.border)
                }
            }
        }
    }
}
