/*
 * Builds the cancels and write-offs panel from two independent reports. The selected period
 * becomes a from/to query shared by two loads, one per report, both keyed on the branch and the
 * period. Each report's JSON rows pass through the row helpers into table cells, while summary
 * fields fill stat tiles and the grouped lists fill aggregate cards. The export reuses the same
 * text helpers, so the CSV wording matches the screen. Clicking a cancel row stores its check id,
 * which opens a receipt sheet until it is dismissed.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

/** Cancel-report table columns. */
internal fun cancelCols(): List<SCol> = listOf(
    SCol(wt("cr_col_time"), 130.dp),
    SCol(wt("cr_col_order")),
    SCol(wt("cr_col_item"), flex = 1.4f),
    SCol(wt("cr_col_qty"), 70.dp, end = true),
    SCol(wt("cr_col_amount"), 100.dp, end = true),
    SCol(wt("cr_col_reason")),
    SCol(wt("cr_col_stock"), 150.dp),
    SCol(wt("cr_col_by"), 130.dp),
)

/**
 * Picks one of four labels from two inputs: a return with writeoff gives cr_ret_not_restocked, a
 * return without it gives cr_ret_restocked, and any other kind gives cr_writeoff or cr_returned.
 * The table cell and the CSV both call this, so they cannot drift apart.
 */
private fun stockText(r: JsonObject): String =
    if (r.s("kind") == "return")
        wt(if (r.b("writeoff")) "cr_ret_not_restocked" else "cr_ret_restocked")
    else wt(if (r.b("writeoff")) "cr_writeoff" else "cr_returned")

/**
 * Only rows whose kind is "return" get the arrow and return label before the title; every other
 * row shows the title alone.
 */
private fun itemText(r: JsonObject): String =
    (if (r.s("kind") == "return") "↩ ${wt("cr_return")}: " else "") + r.s("title")

/**
 * For example, order_id 42 with table "T3" gives "#42 · T3", and an empty table gives just "#42".
 */
private fun orderText(r: JsonObject): String =
    "#${r.i("order_id")}" + if (r.s("table").isEmpty()) "" else " · ${r.s("table")}"

/**
 * These eight cells must stay in the same order as cancelCols, because cells are matched to
 * columns by position. Write-off rows have their stock cell tinted NQ.red.
 */
internal fun cancelCells(r: JsonObject): List<SCell> = listOf(
    SCell.t(r.s("at").sAt()),
    SCell.n(r.i("order_id"), orderText(r)),
    SCell.t(itemText(r)),
    SCell.n(r.d("qty"), r.d("qty").sNum(3)),
    SCell.money(r.d("amount")),
    SCell.t(r.s("reason")),
    SCell.t(stockText(r), color = if (r.b("writeoff")) NQ.red else null),
    SCell.t(r.s("by")),
)

/** Write-off report columns; `qty` is signed. */
internal fun woCols(): List<SCol> = listOf(
    SCol(wt("cr_col_time"), 120.dp),
    SCol(wt("techcard_ingredient"), flex = 1.3f),
    SCol(wt("cr_col_qty"), 110.dp, end = true),
    SCol(wt("cr_col_amount"), 100.dp, end = true),
    SCol(wt("cr_col_reason")),
    SCol(wt("wo_comment")),
    SCol(wt("cr_col_by"), 130.dp),
)

/**
 * Only a strictly positive qty gets a "+" prefix, so zero gets none; the unit follows after a
 * space. For example, qty 2 with unit "kg" becomes "+" then the three-place formatted number, then
 * " kg".
 */
private fun woQty(r: JsonObject): String =
    "${if (r.d("qty") > 0) "+" else ""}${r.d("qty").sNum(3)} ${r.s("unit")}"

/**
 * These seven cells line up by position with woCols. Positive quantities are coloured sPos, and
 * zero or negative ones keep the default colour.
 */
internal fun woCells(r: JsonObject): List<SCell> = listOf(
    SCell.t(r.s("at").sAt()),
    SCell.t(r.s("name")),
    SCell.n(r.d("qty"), woQty(r), color = if (r.d("qty") > 0) sPos else null),
    SCell.money(r.d("amount")),
    SCell.t(r.s("reason")),
    SCell.t(r.s("note")),
    SCell.t(r.s("by")),
)

/**
 * Cancels & write-offs panel: period picker, CSV export, the cancel report
 * and the write-off report. A selected row opens the receipt sheet.
 */
@Composable
fun CancelsScreen(ctx: Ctx) {
    // The period starts at the Week preset. Changing it in the picker recomposes, rebuilds q and
    // changes the key of both loads below.
    var period by remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.Week)) }
    val q = mapOf("from" to period.fromString, "to" to period.toString)
    // Both loads are keyed on branchId and period, so switching either one refetches both reports
    // with the same query map.
    val (state, reload) = rememberLoad(
        ctx.branchId, period,
    ) { branchGet(ctx, "panel/cancel-report", q) }
    val (wo, reloadWo) = rememberLoad(
        ctx.branchId, period,
    ) { branchGet(ctx, "panel/writeoff-report", q) }
    // Holds the check_id of the clicked cancel row. When it is non-null, the receipt sheet below
    // is shown.
    var open by remember { mutableStateOf<String?>(null) }

    DPage(
        title = wt("nav_cancels"),
        subtitle = period.sPeriodText(),
        actions = {
            DPeriodPicker(period, onChange = { period = it })
            DExportButton(
                "cancels",
                listOf(wt("nav_cancels"), period.sPeriodText()),
                { csv(state.loaded?.obj(), wo.loaded?.obj()) },
            )
        },
    ) {
        DScroll {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(Sp.md),
            ) {

                // During the first load, data is null but state.loading is true, so the guard
                // below lets everything through: the stats read zero and the table shows its
                // loading state.
                val data = state.loaded?.obj()
                // The panel gives up only when nothing is loaded and no load is running. The
                // return@Column also skips the write-off section below, so a failed cancel report
                // hides both reports.
                if (data == null && !state.loading) {
                    SEmpty(wt("cr_empty"), modifier = Modifier.weight(1f))
                    DRetry(reload)
                    return@Column
                }

                // A missing margin falls back to 0.0. Because the colour test is margin > 0, a
                // zero margin is shown in red.
                val margin = data?.d("margin") ?: 0.0
                val rawItems = data?.os("rows").orEmpty()
                // rawItems is kept next to the mapped cells so a clicked row index can be turned
                // back into its JSON object.
                val items = rawItems.map { cancelCells(it) }
                Row {
                    SStat(
                        wt("cr_count"),
                        (data?.i("count") ?: 0).toString(),
                        Modifier.weight(1f),
                    )
                    SStat(wt("cr_sum"), (data?.d("sum") ?: 0.0).sMoney(), Modifier.weight(1f))
                    // The write-off total turns red only when it is strictly positive.
                    SStat(
                        wt("cr_writeoff_sum"),
                        (data?.d("writeoff_sum") ?: 0.0).sMoney(),
                        Modifier.weight(1f),
                        valueColor = if ((data?.d("writeoff_sum") ?: 0.0) > 0) NQ.red else null,
                    )
                    SStat(
                        wt("cr_margin"),
                        margin.sMoney(),
                        Modifier.weight(1f),
                        valueColor = if (margin > 0) sPos else NQ.red,
                    )
                    SStat(
                        wt("cr_return_sum"),
                        (data?.d("return_sum") ?: 0.0).sMoney(),
                        Modifier.weight(1f),
                    )
                }

                Box {
                    // Row keys are just positions. On a click, the row index looks up rawItems,
                    // which lines up with items because items was mapped from it one to one.
                    STable(
                        columns = cancelCols(),
                        rows = items,
                        empty = wt("cr_empty"),
                        loading = state.loading,
                        rowKey = { i, _ -> "cr_$i" },
                        onRowClick = { row -> rawItems[row].s("check_id").let { open = it } },
                    )
                }

                // The aggregate cards appear only once data has loaded, not while the first load
                // is still running.
                data?.let {
                    Row {
                        Agg(
                            wt("cr_by_order_reason"),
                            it.os("by_order_reason"),
                            Modifier.weight(1f).fillMaxHeight(),
                        )
                        Agg(
                            wt("cr_by_item_reason"),
                            it.os("by_item_reason"),
                            Modifier.weight(1f).fillMaxHeight(),
                        )
                    }
                }
                // The retry control stays visible even after a successful load, so the report can
                // be refreshed by hand.
                DRetry(reload)

                // Write-off report, with its own retry.
                val woData = wo.loaded?.obj()
                // Same empty and retry check as the cancel report, but with no early return, so
                // nothing after it is cut off.
                if (woData == null && !wo.loading) {
                    SEmpty(wt("wo_report_empty"), modifier = Modifier.padding(top = Sp.md))
                    DRetry(reloadWo)
                } else {
                    val woRaw = woData?.os("rows").orEmpty()
                    val woItems = woRaw.map { woCells(it) }
                    Row {
                        SStat(wt("cr_count"), (woData?.i("count") ?: 0).toString(), Modifier.weight(1f))
                        SStat(
                            wt("cr_sum"),
                            (woData?.d("sum") ?: 0.0).sMoney(),
                            Modifier.weight(1f),
                            valueColor = if ((woData?.d("sum") ?: 0.0) > 0) NQ.red else null,
                        )
                        SStat(wt("cr_order_sum"), (woData?.d("order_sum") ?: 0.0).sMoney(), Modifier.weight(1f))
                        SStat(wt("cr_return_sum"), (woData?.d("return_sum") ?: 0.0).sMoney(), Modifier.weight(1f))
                    }
                    Box {
                        // The write-off table has no row click, so it never opens the receipt
                        // sheet.
                        STable(woCols(), woItems, empty = wt("wo_report_empty"), loading = wo.loading,
                            rowKey = { i, _ -> "wo_$i" })
                    }
                    woData?.let {
                        Row {
                            Agg(wt("wo_by_reason"), it.os("by_reason"), Modifier.weight(1f).fillMaxHeight())
                            Agg(wt("wo_by_person"), it.os("by_person"), Modifier.weight(1f).fillMaxHeight())
                        }
                    }
                    DRetry(reloadWo)
                }
            }
        }
    }

    // The sheet sits outside DPage so it is drawn over the page. Dismissing it clears open, which
    // removes the sheet on the next composition.
    open?.let { SReceiptSheet(it, onDismiss = { open = null }) }
}

/** Card with a name / amount table. */
@Composable
internal fun Agg(title: String, list: List<JsonObject>, modifier: Modifier) {
    // The inner table has scroll turned off, so it grows to fit its rows inside the scrolling
    // page.
    SCard(title, modifier = modifier) {
        STable(
            columns = listOf(SCol(wt("dr_c_name")), SCol(wt("cr_col_amount"), 120.dp, end = true)),
            rows = list.map { listOf(SCell.t(it.s("name")), SCell.money(it.d("amount"))) },
            scroll = false,
        )
    }
}

/** Export sections for the cancel and write-off reports. */
private fun csv(cancels: JsonObject?, writeoffs: JsonObject?): List<List<String>> {
    // A section is added only for a report that has loaded. If both arguments are null, an empty
    // section list goes to sCsv.
    val sections = mutableListOf<SCsvSection>()
    if (cancels != null) {
        val rows = cancels.os("rows")
        sections.add(SCsvSection(
            wt("nav_cancels"),
            exportHeaders(cancelCols()),
            rows.map {
                listOf(
                    it.s("at").sAt(),
                    orderText(it),
                    itemText(it),
                    it.d("qty").sNum(3),
                    it.d("amount").sMoney2(),
                    it.s("reason"),
                    stockText(it),
                    it.s("by"),
                )
            },
        ))
        // The summary has an empty title and no header row, just label and value pairs.
        sections.add(SCsvSection("", emptyList(), listOf(
            listOf(wt("cr_count"), cancels.i("count").toString()),
            listOf(wt("cr_sum"), cancels.d("sum").sMoney2()),
            listOf(wt("cr_writeoff_sum"), cancels.d("writeoff_sum").sMoney2()),
            listOf(wt("cr_return_sum"), cancels.d("return_sum").sMoney2()),
        )))
    }
    if (writeoffs != null) {
        sections.add(SCsvSection(
            wt("wo_report_title"),
            exportHeaders(woCols()),
            writeoffs.os("rows").map {
                listOf(
                    it.s("at").sAt(),
                    it.s("name"),
                    woQty(it),
                    it.d("amount").sMoney2(),
                    it.s("reason"),
                    it.s("note"),
                    it.s("by"),
                )
            },
        ))
        // The grouped write-off lists are exported as name and amount pairs under their own
        // titles.
        sections.add(SCsvSection(
            wt("wo_by_reason"), emptyList(),
            writeoffs.os("by_reason").map { listOf(it.s("name"), it.d("amount").sMoney2()) },
        ))
        sections.add(SCsvSection(
            wt("wo_by_person"), emptyList(),
            writeoffs.os("by_person").map { listOf(it.s("name"), it.d("amount").sMoney2()) },
        ))
    }
    return sCsv(sections)
}
