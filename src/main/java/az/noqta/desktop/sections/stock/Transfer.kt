/*
 * Holds a stock transfer read from a JSON object, with its lines, a total value and a color picked
 * from its status. Transfer.of fills every field through the imported helpers, turning each
 * element of "lines" into a TrLine.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.graphics.Color
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import com.google.gson.JsonObject

internal data class Transfer(
    val id: Int, val status: String, val fromTitle: String, val fromWh: Int,
    val toBranch: Int, val toTitle: String, val lines: List<TrLine>, val note: String,
    val created: String, val sentAt: String, val receivedAt: String, val bySent: String, val byReceived: String,
) {
    /**
     * A line with no unit cost adds zero: qty 3 at 2.0 plus qty 5 uncosted gives 6.0.
     */
    val total: Double get() = lines.sumOf { (it.unitCost ?: 0.0) * it.qty }
    /**
     * Any other status, including empty, falls back to the muted tone.
     */
    val statusColor: Color get() = when (status) {
        "received" -> STone.ok; "sent" -> STone.info; "cancelled" -> STone.danger; else -> STone.muted
    }
    companion object {
        fun of(o: JsonObject) = Transfer(
            i(o, "id"), s(o, "status"), s(o, "from_title"), i(o, "from_wh"), i(o, "to_branch"), s(o, "to_title"),
            os(o, "lines").map {
                TrLine(i(it, "ingredient_id"), s(it, "name"), s(it, "unit"), d(it, "qty"), dn(it, "unit_cost"), dn(it, "received"))
            },
            s(o, "note"), s(o, "created"), s(o, "sent_at"), s(o, "received_at"), s(o, "by_sent"), s(o, "by_received"),
        )
    }
}
