/*
 * Renders a scrollable payroll page from one JSON payload and passes the caller-owned state
 * through to child composables that need it. The closing and askClose state go to the draft card's
 * trailing action, and withhold goes to the draft rows. The showAdjust and delAdjust state go to
 * the adjustments card, and openSheets and payTarget go to the sheets column. The four KPI totals
 * come from one local helper, so switching between draft and overlapping-sheet figures happens in
 * one place.
 */
package az.noqta.desktop.sections.finance

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.o
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DKpi
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * Payroll page body for the loaded payroll JSON.
 *
 * Layout:
 *  1. KPI row (gross/tips/withhold/to_pay) — from overlapping sheets, or the draft totals.
 *  2. Overlap notice when the draft week overlaps existing sheets, otherwise the draft card.
 *  3. Adjustments card.
 *  4. Payroll sheets card.
 *
 * State is owned by the caller.
 */
internal class PayrollScreenPayrollScreenClosure4x1 internal constructor(
    private val closing: MutableState<Boolean>,
    private val askClose: MutableState<Boolean>,
    private val withhold: SnapshotStateMap<Int, String>,
    private val showAdjust: MutableState<Boolean>,
    private val delAdjust: MutableState<JsonObject?>,
    private val openSheets: SnapshotStateList<Int>,
    private val payTarget: MutableState<Pair<JsonObject, JsonObject>?>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {

    @Composable
    override fun invoke(json: JsonElement) {
        val p = obj(json)
        val lines    = os(p, "lines")
        val sheets   = os(p, "sheets")
        val overlap  = os(p, "overlap")
        val adjust   = os(p, "adjust")

        // Sheets that overlap the draft period; when present their totals replace the draft's.
        val overlapIds = overlap.map { i(it, "id") }.toSet()
        // Sheets are matched to overlap entries by id; for example, overlap ids {4, 7} and sheets
        // 3, 4 and 7 keep sheets 4 and 7. An overlap entry with no matching sheet adds nothing,
        // and if none match, the draft totals are used.
        val closed = sheets.filter { i(it, "id") in overlapIds }

        // For example, kept sheets with gross 500 and 300 give 800, while an empty match reads the
        // payload's own totals.
        fun totalOf(k: String): Double =
            if (closed.isEmpty()) d(o(p, "totals"), k) else closed.sumOf { d(o(it, "totals"), k) }

        DScroll {
            // KPI row
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                DKpi(label = wt("pr_t_gross"), value = finMoney(totalOf("gross")),
                    modifier = Modifier.weight(1f))
                DKpi(label = wt("pr_t_tips"), value = finMoney(totalOf("tips")),
                    modifier = Modifier.weight(1f))
                DKpi(label = wt("pr_t_withhold"), value = finMoney(totalOf("withhold")),
                    modifier = Modifier.weight(1f), accent = NQ.red)
                DKpi(label = wt("pr_t_to_pay"), value = finMoney(totalOf("to_pay")),
                    modifier = Modifier.weight(1f), accent = NQ.orange)
            }

            // This branches on the overlap entries themselves, not on matched sheets, so the
            // notice replaces the draft card even when no sheet id matched. The withhold inputs
            // and close action are then not shown.
            if (overlap.isNotEmpty()) {
                DNotice(
                    wt("pr_overlap_hint",
                        overlap.joinToString(", ") { finDDMM(s(it, "from")) + "–" + finDDMM(s(it, "to")) }),
                    false,
                )
            } else {
                // The subtitle is set only when there are draft lines; with none, it is null.
                FinCard(
                    title = wt("pr_draft_title", finDDMM(s(p, "from")), finDDMM(s(p, "to"))),
                    subtitle = if (lines.isNotEmpty()) wt("pr_close_hint") else null,
                    trailing = { PayrollScreenPayrollScreenClosure4x1x1x3(lines, closing, askClose)(this) },
                    content = { PayrollScreenPayrollScreenClosure4x1x1x4(lines, withhold)(this) },
                )
            }

            // ── Düzəliş pəncərəsi ────────────────────────────────────────────────
            FinCard(
                title = wt("pr_adjust_title"),
                trailing = { PayrollScreenPayrollScreenClosure4x1x1x5(showAdjust)(this) },
                content = { PayrollScreenPayrollScreenClosure4x1x1x6(adjust, delAdjust)(this) },
            )

            // ── Maaş vərəqələri ─────────────────────────────────────────────
            FinCard(
                title = wt("pr_sheets_title"),
                content = { SheetsColumnContent(sheets, openSheets, payTarget)(this) },
            )
        }
    }
}
