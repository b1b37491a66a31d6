/*
 * Builds the guest report screen, the column and row builders for its three tables, and the CSV
 * export that reuses them. GuestsScreen keeps the churn threshold and the phone of an open guest
 * card in remembered state. The branch id and churn are passed as keys to rememberLoad, and churn
 * is also sent with the report request. Each column builder is paired with a row builder of the
 * same table, so their cell order must match.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.a
import az.noqta.desktop.core.d
import az.noqta.desktop.core.dbl
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.rememberLoad
import com.google.gson.JsonObject

/**
 * Гости: помесячная динамика (новые / вернувшиеся / визиты / выручка), когорты удержания
 * (ret — % вернувшихся на месяце N) и давно не приходившие гости (lost). Порог «отток (дней)»
 * выбирается пикером и уходит в запрос как churn; из списка lost открывается карточка гостя.
 */
@Composable
fun GuestsScreen(ctx: Ctx) {
    // Starts at 60 days, which is one of the picker's options.
    var churn by remember { mutableStateOf(60) }
    // The state holder is kept as an object so it can be handed to the content closure, which can
    // then set the phone; the delegate below reads it here.
    val cardPhoneState = remember { mutableStateOf<String?>(null) }
    var cardPhone by cardPhoneState
    val (state, reload) = rememberLoad(ctx.branchId, churn) {
        ctx.branchGet("panel/report-guests", mapOf("churn" to churn))
    }
    // Stays null until a report has loaded, so the export button is hidden until then.
    val d = state.loaded?.obj()

    DPage(
        title = wt("nav_guest_rep"),
        lead = wt("rp_guest_lead"),
        actions = {
            DPicker("", listOf(30, 45, 60, 90, 120, 180).map { it to wt("rp_g_churn_days", it) }, churn, { churn = it }, width = 260.dp)
            if (d != null) DExportButton("guests", exportHeaders(monthCols()), { exportCsv(d) })
        },
    ) {
        DScroll { GuestsScreenGuestsScreenClosure3x1(state, reload, cardPhoneState).invoke(this) }
    }

    // The card sheet shows while a phone is set, and closing it clears the phone.
    cardPhone?.let { SGuestCardSheet(phone = it, onClose = { cardPhone = null }) }
}

internal fun monthCols(): List<SCol> = listOf(
    SCol(wt("rp_month"), weight = 2f, minWidth = 120.dp),
    SCol(wt("rp_g_new"), numeric = true),
    SCol(wt("rp_g_returning"), numeric = true),
    SCol(wt("rp_g_visits"), numeric = true),
    SCol(wt("kpi_revenue"), numeric = true, minWidth = 110.dp),
)

internal fun cohortCols(): List<SCol> = listOf(
    SCol(wt("rp_g_first_month"), weight = 2f, minWidth = 130.dp),
    SCol(wt("rp_g_size"), numeric = true),
) + (1..5).map { SCol("+$it", numeric = true, minWidth = 70.dp) }

internal fun lostCols(): List<SCol> = listOf(
    SCol(wt("rp_g_guest"), weight = 2f, minWidth = 220.dp),
    SCol(wt("rp_g_visits"), numeric = true),
    SCol(wt("gcard_spent"), numeric = true, minWidth = 110.dp),
    SCol(wt("gcard_last"), minWidth = 110.dp),
    SCol("", 160.dp, shrink = false),
)

/**
 * Rows come out in the reverse of the order the server sends the months.
 */
internal fun monthRows(d: JsonObject): List<List<SCell>> =
    d.os("months").reversed().map { m ->
        listOf(
            SCell.t(m.s("month")), SCell.int(m.i("new")), SCell.int(m.i("returning")),
            SCell.int(m.i("visits")), SCell.money(m.d("amount")),
        )
    }

internal fun cohortRows(d: JsonObject): List<List<SCell>> =
    d.os("cohorts").map { c ->
        val size = c.i("size")
        val head = listOf(SCell.t(c.s("month")), SCell.int(size))
        val cells = c.a("ret").map { e ->
            val v = e?.takeIf { !it.isJsonNull }?.dbl()
            if (v != null && size > 0) {
                SCell.heat(
                    "${sNum(v, 0)}%",
                    when {
                        v >= 30.0 -> NQ.teal100
                        v >= 10.0 -> NQ.teal50
                        else -> null
                    },
                ).let { SCell(it.text, v, heat = it.heat) }
            } else SCell.t("")
        }
        head + cells
    }

internal fun lostRows(d: JsonObject, open: (String) -> Unit): List<List<SCell>> =
    d.os("lost").map { g ->
        val name = g.s("name").ifBlank { "—" }
        // If the date cannot be parsed, the cell's numeric value falls back to 0.0.
        val last = DDate.parseYmd(g.s("last"))
        listOf(
            SCell.t("$name · ${sPhone(g.s("phone"))}"),
            SCell.int(g.i("visits")),
            SCell.money(g.d("spent")),
            SCell.tn(DDate.show(g.s("last")), last?.toEpochDay()?.toDouble() ?: 0.0),
            SCell.action(wt("gcard_open")) { open(g.s("phone")) },
        )
    }

/**
 * Stacks the month table, the cohort table and, if present, the lost table into a single list of
 * CSV rows.
 */
private fun exportCsv(d: JsonObject): List<List<String>> {
    val out = exportRows(monthCols(), monthRows(d)).toMutableList()
    // A one-cell empty row separates the tables, and a title row follows it.
    out.add(listOf(""))
    out.add(listOf(wt("rp_g_cohorts")))
    out.add(exportHeaders(cohortCols()))
    out.addAll(exportRows(cohortCols(), cohortRows(d)))
    // The cohort section is always written, but the lost section only when there are lost guests.
    if (d.os("lost").isNotEmpty()) {
        out.add(listOf(""))
        out.add(listOf(wt("rp_g_lost")))
        out.add(exportHeaders(lostCols()))
        // Passes a no-op for open, because the export keeps only the cell text and never uses the
        // action.
        out.addAll(exportRows(lostCols(), lostRows(d) {}))
    }
    return out
}
