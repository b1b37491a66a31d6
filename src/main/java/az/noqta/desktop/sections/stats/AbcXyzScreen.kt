/*
 * Builds an ABC/XYZ analysis screen. It loads per-item rows for a branch and period from
 * "panel/abc-xyz" and summarises them in a 3×3 grid of ABC groups (rows) against XYZ groups
 * (columns). AbcXyzScreen owns the filters, the selected grid cell and the editable cut-offs, and
 * passes their state holders to a closure that draws the body. columns and tableRow describe the
 * same table column by column, and the export builds its headers and rows from both, so their
 * order and count must match. The colour lookups give badges and grid cells their tones.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.dbl
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DPeriod
import az.noqta.desktop.ui.kit.DPeriodPicker
import az.noqta.desktop.ui.kit.DScroll
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberLoad

import com.google.gson.JsonObject

/** Border colour for a group: A, B, anything else. */
internal fun groupBorder(g: String): Color =
    if (g == "A") Color(0xFF86EFAC) else if (g == "B") Color(0xFFFDE047) else Color(0xFFFCA5A5)

/**
 * Badge tones are shared by the ABC and XYZ letters. A and X are green, B and Y are amber, and any
 * other value is red, including C, Z or an empty string.
 */
private fun badge(g: String): SBadge = when (g) {
    "A", "X" -> SBadge(g, NQ.softGreen, Color(0xFF16A34A))
    "B", "Y" -> SBadge(g, NQ.softAmber, NQ.amberText)
    else -> SBadge(g, NQ.softRed, NQ.red)
}

/** Matrix cell background for an ABC+XYZ code. */
private fun cellBg(c: String): Color = when (c) {
    "AX", "AY", "BX" -> NQ.softGreen
    "AZ", "BY", "CX" -> NQ.softAmber
    "BZ", "CY" -> NQ.softOrange
    else -> NQ.softRed
}

/**
 * Header definitions that line up one-to-one with the cells from tableRow. Dishes get two money
 * columns (revenue, profit) where other kinds get one (spent), so a dish table has 11 columns and
 * any other kind 10.
 */
internal fun columns(dish: Boolean): List<SCol> = buildList {
    add(SCol("#", 36.dp))
    add(SCol(wt("ax_c_name"), weight = 2f, min = 200.dp))
    add(SCol(wt("ax_c_qty"), 90.dp, right = true))
    if (dish) {
        add(SCol(wt("ax_m_revenue"), 100.dp, right = true))
        add(SCol(wt("ax_m_profit"), 100.dp, right = true))
    } else {
        add(SCol(wt("ax_c_spent"), 100.dp, right = true))
    }
    add(SCol(wt("ax_c_share"), 70.dp, right = true))
    add(SCol(wt("ax_c_cum"), 70.dp, right = true))
    add(SCol("ABC", 50.dp))
    add(SCol(wt("ax_c_weeks"), 110.dp, false, false))
    add(SCol("CV", 70.dp, right = true))
    add(SCol("XYZ", 50.dp))
}

/**
 * Builds one row's cells in the same order as columns(dish). The index i is zero-based, so the
 * first row shows 1.
 */
internal fun tableRow(i: Int, r: JsonObject, dish: Boolean): List<SCell> = buildList {
    add(SCell.int(i + 1))
    // An un-costed dish gets a note on its name.
    add(SCell.t(s(r, "title"), note = if (dish && b(r, "no_cost")) wt("ax_no_cost") else null))
    // The numeric value stays raw for sorting, while the label gets the unit appended. For
    // example, qty 12 with unit "kg" gives "12 kg", and no unit gives just "12".
    add(SCell.n(d(r, "qty"), sNum(d(r, "qty")) + if (s(r, "unit").isEmpty()) "" else " ${s(r, "unit")}"))
    if (dish) {
        add(SCell.money(d(r, "revenue")))
        // Only a negative profit gets the sNeg style; zero and positive use the default.
        add(SCell.money(d(r, "profit"), if (d(r, "profit") < 0) sNeg else null))
    } else {
        add(SCell.money(d(r, "spent")))
    }
    add(SCell.n(d(r, "share"), sNum(d(r, "share")) + "%"))
    add(SCell.n(d(r, "cum"), sNum(d(r, "cum")) + "%"))
    add(SCell.badges(listOf(badge(s(r, "abc"))), s(r, "abc")))
    add(SCell.spark(a(r, "weeks").map { dbl(it) }))
    // A missing CV sorts as -1.0, below any real percentage, and is displayed as "—".
    val cv = if (present(r, "cv")) d(r, "cv") else -1.0
    add(SCell.n(cv, if (present(r, "cv")) sNum(d(r, "cv")) + "%" else "—"))
    // A row with no XYZ group gets an empty text cell instead of a badge.
    add(if (s(r, "xyz").isEmpty()) SCell.t("") else SCell.badges(listOf(badge(s(r, "xyz"))), s(r, "xyz")))
}

/**
 * Screen entry point. Each piece of state is held as a MutableState object so the body closure can
 * both read and write it.
 */
@Composable
fun AbcXyzScreen(ctx: Ctx) {
    // The default period runs from 55 days before today through today, which is 56 days including
    // both ends.
    var period by remember { val today = DDate.today(); mutableStateOf(DPeriod(today.minusDays(55), today)) }
    val kindState = remember { mutableStateOf("dishes") }
    var kind by kindState
    val measureState = remember { mutableStateOf("revenue") }
    val measure by measureState
    val cellState = remember { mutableStateOf("") }
    var cell by cellState
    val tickState = remember { mutableStateOf(0) }
    val tick by tickState

    // The branch, period, kind, measure and tick are all given to rememberLoad. A changed tick is
    // therefore part of the inputs even when no filter changes.
    val (state, reload) = rememberLoad(ctx.branchId, period, kind, measure, tick) {
        ctx.branchGet("panel/abc-xyz", mapOf(
            "from" to period.fromString, "to" to period.toString, "kind" to kind, "measure" to measure))
    }
    // The editable cut-offs are filled from the server's limits once loaded.
    val limState = remember { mutableStateOf(listOf("", "", "", "")) }
    var lim by limState
    val limitsOpenState = remember { mutableStateOf(false) }
    val savingState = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Runs whenever the loaded result changes. It copies limits a, b, x and y, in that order, into
    // lim. A response without limits leaves the current values untouched.
    LaunchedEffect(state.loaded) {
        state.loaded?.let { obj(it) }?.let { o(it, "limits") }?.let { l ->
            lim = listOf(sNum(d(l, "a")), sNum(d(l, "b")), sNum(d(l, "x")), sNum(d(l, "y")))
        }
    }
    LaunchedEffect(kind, measure) { cell = "" }   // clear the selected cell when the basis changes

    // This local d is the parsed response, or null until something has loaded.
    val d = state.loaded?.let { obj(it) }
    // The kind reported in the response wins over the local selection. This keeps the columns
    // matched to the rows on screen while a different kind is still loading.
    val dish = (d?.let { s(it, "kind") } ?: kind) == "dishes"
    // The selected cell filters rows by joining their two groups. For example, abc "B" with xyz
    // "Y" matches cell "BY". An empty selection keeps every row, and a row with no XYZ group never
    // matches a cell.
    val rows = d?.let { os(it, "rows") }.orEmpty().filter { cell.isEmpty() || s(it, "abc") + s(it, "xyz") == cell }

    DPage(wt("nav_abcxyz"), wt("ax_lead"), actions = {
        DPeriodPicker(period) { period = it }
        d?.let {
            // Export is offered only once data has loaded. It numbers rows by their position in
            // the filtered list, not in the full response.
            DExportButton("abc-xyz", exportHeaders(columns(dish)), remember(dish, rows) {
                { exportRows(columns(dish), rows.mapIndexed { i, r -> tableRow(i, r, dish) }) }
            })
        }
    }) {
        // The state holders are passed through, not their values, so the body can change kind,
        // measure, cell, limits, saving and tick.
        DScroll { AbcXyzScreenAbcXyzScreenClosure5x1(
            state, reload, kindState, measureState, dish, rows, cellState,
            limitsOpenState, scope, limState, savingState, tickState,
        ).invoke(this) }
    }
}

/** The 3×3 ABC/XYZ grid: columns labelled on top, rows on the left; a click toggles a cell. */
@Composable
internal fun Matrix(d: JsonObject, dish: Boolean, cell: String, onCell: (String) -> Unit) {
    // The cells object maps two-letter codes such as "AX" to the counts shown in each tile.
    val matrix = o(d, "matrix"); val cells = o(matrix, "cells")
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp)).background(NQ.white)
            .border(1.dp, NQ.border, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The spacer is 120.dp wide, matching the row labels, so the X/Y/Z headers sit above
            // their tiles.
            Spacer(Modifier.width(120.dp))                 // the row-label column
            listOf("X", "Y", "Z").forEach {
                Text("$it · ${wt("ax_x_$it")}", Modifier.weight(1f),
                    style = inter(12.5.sp, FontWeight.SemiBold, NQ.gray))
            }
        }
        listOf("A", "B", "C").forEach { a ->
            Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("$a · ${wt("ax_a_$a")}", Modifier.width(120.dp),
                    style = inter(12.5.sp, FontWeight.SemiBold, NQ.gray))
                listOf("X", "Y", "Z").forEach { x ->
                    val c = "$a$x"; val on = cell == c
                    Column(
                        Modifier.weight(1f).fillMaxHeight().heightIn(min = 64.dp)
                            .clip(RoundedCornerShape(10.dp)).background(cellBg(c))
                            .border(2.dp, if (on) NQ.tealDark else Color.Transparent,
                                RoundedCornerShape(10.dp))
                            .clickable { onCell(if (on) "" else c) }                  // toggle the selection
                            .pointerHoverIcon(PointerIcon.Hand)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        Text("$c · ${i(cells, c)}", style = inter(14.sp, FontWeight.Bold, NQ.black))
                        // The advice text key depends on the kind. For example, tile AX reads
                        // "ax_adv_d_AX" for dishes and "ax_adv_i_AX" otherwise.
                        Text(wt("ax_adv_${if (dish) "d_" else "i_"}$c"), style = inter(12.sp, color = NQ.text2))
                    }
                }
            }
        }
    }
}
