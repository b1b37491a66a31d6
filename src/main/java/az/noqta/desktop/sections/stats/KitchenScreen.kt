/*
 * Builds the kitchen preparation report screen and its CSV export from one JSON object loaded per
 * branch and period. KitchenScreen loads the report and passes the load state, reload action and
 * the tab and open states to a closure that renders the tables. groupCols with groupRows, and
 * slowCols with slowCells, must stay aligned by position. csv reuses the same column headers but
 * writes plain strings, so the export has blanks where the table shows dashes.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

/** Hazırlıq hesabatı ({@code panel/kitchen-report}). Yükləmə filial və dövr dəyişəndə yenidən başlayır
 *  ({@link rememberLoad}-un açarı). */

// Hesabat qrupları: JSON açarı → başlıq açarı.
internal val kGroups: List<Pair<String, String>> = listOf("by_dish" to "kr_by_dish", "by_dept" to "kr_by_dept", "by_cook" to "kr_by_cook", "by_hour" to "kr_by_hour")

/**
 * Gives the value as a whole-number percent; when the key is absent it gives a dash instead of 0%.
 */
internal fun pctOf(o: JsonObject, k: String): String = if (o.has(k)) "${o.i(k)}%" else "—"

private fun groupName(key: String, r: JsonObject): String = when (key) {
    "by_dept" -> r.s("name").ifEmpty { wt("kr_no_dept") }
    "by_cook" -> r.s("name").ifEmpty { wt("kr_no_cook") }
    else -> r.s("name")
}

/** Qrup cədvəlinin sütunları: 5 əsas sütun, by_dish üçün norma, gecikmə faizi və by_hour üçün ixrac olunmayan zolaq. */
internal fun groupCols(key: String): List<SCol> {
    // The first column is a fixed-width hour for by_hour and a stretchable name for every other
    // group.
    val c = mutableListOf(
        if (key == "by_hour") SCol(wt("kr_col_hour"), width = 90.dp) else SCol(wt("kr_col_name"), minWidth = 180.dp),
        SCol(wt("kr_col_count"), width = 80.dp, numeric = true),
        SCol(wt("kr_avg"), width = 90.dp, numeric = true),
        SCol(wt("kr_median"), width = 90.dp, numeric = true),
        SCol(wt("kr_max"), width = 90.dp, numeric = true),
    )
    if (key == "by_dish") c.add(SCol(wt("kr_col_norm"), width = 90.dp, numeric = true))
    c.add(SCol(wt("kr_over"), width = 100.dp, numeric = true))
    // The untitled bar column comes last, so groupRows must add the bar cell last too.
    if (key == "by_hour") c.add(SCol("", export = false))
    return c
}

/** Norma yoxdursa "—", varsa dəqiqə ilə. */
private fun normText(n: Int): String = if (n > 0) "$n ${wt("kr_min")}" else "—"

/** Qrupun sətirləri groupCols sütunlarına uyğun; by_hour zolağı ən böyük ortalamaya nisbətdir. */
internal fun groupRows(key: String, list: List<JsonObject>): List<List<SCell>> {
    // The floor of 1.0 keeps the bar ratio's divisor non-zero, and it also covers an empty list.
    // For example, averages of 120 and 300 give bars 0.4 and 1.0, while a lone average of 0.5
    // gives 0.5, not 1.0.
    val maxAvg = maxOf(1.0, list.maxOfOrNull { it.d("avg") } ?: 1.0)
    // For by_hour the sort value is the row's hour, or its index when "hour" is absent. The
    // displayed text is always the row's name.
    return list.mapIndexed { idx, r ->
        val c = mutableListOf(
            if (key == "by_hour") SCell.n(if (r.present("hour")) r.i("hour").toDouble() else idx.toDouble(), r.s("name"))
            else SCell.t(groupName(key, r)),
            SCell.int(r.i("count")),
            SCell.n(r.d("avg"), r.d("avg").sMMSS()),
            SCell.n(r.d("median"), r.d("median").sMMSS()),
            SCell.n(r.d("max"), r.d("max").sMMSS()),
        )
        // Sorts by the raw norm, while the text shows a dash for 0.
        if (key == "by_dish") c.add(SCell.n(r.i("norm").toDouble(), normText(r.i("norm"))))
        // A missing over_pct sorts as -1, below a real 0%. Red marks only an integer share above
        // zero.
        c.add(SCell.n(if (r.present("over_pct")) r.d("over_pct") else -1.0, pctOf(r, "over_pct"),
            color = if (r.i("over_pct") > 0) NQ.red else null))
        if (key == "by_hour") c.add(SCell.bar(r.d("avg") / maxAvg))
        c
    }
}

/**
 * Order matches slowCells: sent time, order, item, time, norm, cook.
 */
internal fun slowCols(): List<SCol> = listOf(
    SCol(wt("kr_col_sent"), width = 110.dp),
    SCol(wt("kr_col_order")),
    SCol(wt("kr_col_item"), fill = 1.4f),
    SCol(wt("kr_col_time"), width = 90.dp, numeric = true),
    SCol(wt("kr_col_norm"), width = 90.dp, numeric = true),
    SCol(wt("kr_col_cook"), width = 170.dp),
)

// "#sifariş · masa"; masa yoxdursa yalnız nömrə.
private fun JsonObject.slowOrder(): String = "#${i("order_id")}" + if (s("table").isEmpty()) "" else " · ${s("table")}"
/**
 * Quantity formatted through sNum(3), then the dish title.
 */
private fun JsonObject.slowItem(): String = "${d("qty").sNum(3)}× ${s("title")}"
/**
 * Cook falls back to a placeholder when "by" is empty, and auto-closed lines get an extra mark.
 */
private fun JsonObject.slowCook(): String = s("by").ifEmpty { wt("kr_no_cook") } + if (b("auto")) " · ${wt("kr_auto_mark")}" else ""

/**
 * Time is red and bold only when the row's "over" flag is set.
 */
internal fun JsonObject.slowCells(): List<SCell> = listOf(
    SCell.t(s("at")),
    SCell.n(i("order_id").toDouble(), slowOrder()),
    SCell.t(slowItem()),
    SCell.n(d("sec"), d("sec").sMMSS(), color = if (b("over")) NQ.red else null, bold = b("over")),
    SCell.n(i("norm").toDouble(), normText(i("norm"))),
    SCell.t(slowCook()),
)

@Composable
fun KitchenScreen(ctx: Ctx) {
    // Starts on the week preset, and picking a period replaces it, which restarts the load.
    var period by remember { mutableStateOf(DPeriod.preset(DPeriod.Preset.Week)) }
    // Kept as MutableState objects rather than delegated vars so the closure can read and change
    // them.
    val tab = remember { mutableStateOf("by_dish") }
    val open = remember { mutableStateOf<String?>(null) }
    // Keyed on branch and period, so changing either reloads the report.
    val (state, reload) = rememberLoad(ctx.branchId, period) {
        branchGet(ctx, "panel/kitchen-report", mapOf("from" to period.fromString, "to" to period.toString), 40)
    }
    DPage(
        title = wt("nav_kitchen_report"), subtitle = sPeriodText(period),
        actions = {
            DPeriodPicker(period) { period = it }
            DExportButton("kitchen", listOf(wt("nav_kitchen_report"), sPeriodText(period))) { state.loaded?.obj()?.csv() ?: emptyList() }
        },
    ) {
        DScroll { KitchenScreenKitchenScreenClosure3x1(state, reload, tab, open).invoke(this) }
    }
    // Any non-null open value shows the receipt sheet over the page, and dismissing it sets open
    // back to null.
    open.value?.let { SReceiptSheet(it) { open.value = null } }
}

/**
 * Summary section with no headers and label/value rows, then one section per kGroups entry, then
 * the slowest lines, all joined by sCsv.
 */
private fun JsonObject.csv(): List<List<String>> {
    val secs = mutableListOf(
        SCsvSection(
            wt("nav_kitchen_report"), emptyList(),
            listOf(
                listOf(wt("kr_lines"), i("count").toString()),
                listOf(wt("kr_avg"), d("avg").sMMSS()),
                listOf(wt("kr_median"), d("median").sMMSS()),
                listOf(wt("kr_over"), pctOf(this, "over_pct")),
                listOf(wt("kr_order_avg"), d("order_avg").sMMSS()),
            ),
        ),
    )
    for ((k, t) in kGroups) {
        val headers = exportHeaders(groupCols(k))
        val rows = os(k).map { r ->
            val row = mutableListOf(
                groupName(k, r), r.i("count").toString(), r.d("avg").sMMSS(),
                r.d("median").sMMSS(), r.d("max").sMMSS(),
            )
            // Norm is left blank instead of showing a dash.
            if (k == "by_dish") row.add(if (r.i("norm") > 0) r.i("norm").toString() else "")
            // Missing percentages are left blank, unlike the dash that pctOf gives in the summary.
            row.add(if (r.present("over_pct")) "${r.i("over_pct")}%" else "")
            row
        }
        secs.add(SCsvSection(wt(t), headers, rows))
    }
    secs.add(
        SCsvSection(
            wt("kr_slowest"), exportHeaders(slowCols()),
            os("slowest").map { r ->
                listOf(
                    r.s("at"), r.slowOrder(), r.slowItem(), r.d("sec").sMMSS(),
                    if (r.i("norm") > 0) r.i("norm").toString() else "", r.s("by"),
                )
            },
        ),
    )
    return secs.sCsv()
}
