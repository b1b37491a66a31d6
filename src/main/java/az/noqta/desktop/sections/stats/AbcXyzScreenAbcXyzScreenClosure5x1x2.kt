/*
 * Renders one ABC/XYZ stats result from a JSON element: three group tiles, a notice when weeks are
 * few, a selectable matrix, a foldable limits panel and a table of rows. The selected cell and the
 * fold flag live in shared MutableStates, so they outlast each call and this code both reads and
 * writes them. lim, saving, tick and scope are only handed on to the limits panel body. Table rows
 * come from the constructor, not from the JSON element.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.moneyAzn

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

import kotlin.math.roundToInt

internal class AbcXyzScreenAbcXyzScreenClosure5x1x2(
    private val dish: Boolean,
    private val rows: List<JsonObject>,
    private val cell: MutableState<String>,
    private val limitsOpen: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val lim: MutableState<List<String>>,
    private val saving: MutableState<Boolean>,
    private val tick: MutableState<Int>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    @Composable
    override operator fun invoke(j: JsonElement) {
        val r = j.obj()
        val total = r.d("total")

        /* ── итоги A/B/C ── */
        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
            Row(
                modifier = Modifier.height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Iterates a fixed A, B, C order, so the tiles always appear in that sequence,
                // each taking an equal weight of the row.
                listOf("A", "B", "C").forEach { g ->
                    val x = r.o("matrix").o("groups").o(g)
                    val sum = x.d("sum")
                    // The share is sum / total * 100, rounded; for example, sum 250 and total 1000
                    // give "· 25%". When total is not above zero, the percent is dropped to avoid
                    // dividing by zero. fmt shows a plain number only for dishes measured by qty,
                    // and AZN money otherwise.
                    STile(
                        "${fmt(r, sum)}${if (total > 0) " · ${(sum / total * 100).roundToInt()}%" else ""}",
                        "$g · ${x.i("n")}",
                        Modifier.weight(1f).fillMaxHeight(),
                        groupBorder(g),
                    )
                }
            }

            // The notice appears when the "weeks" array has fewer than two entries.
            if (r.a("weeks").size() < 2) DNotice(wt("ax_need_weeks"), false)

            // Picking a matrix cell writes into cell, which also filters the table heading shown
            // below.
            Matrix(r, dish, cell.value, { cell.value = it })

            /* ── пороги ── */
            val limits = r.o("limits")
            val canConfig = r.b("can_config")
            // The title packs all four thresholds as percents, so the limits can be read while the
            // panel is folded.
            val limTitle = "${wt("ax_limits")}: A ≤ ${limits.d("a").sNum()}%, B ≤ ${limits.d("b").sNum()}% " +
                "· X ≤ ${limits.d("x").sNum()}%, Y ≤ ${limits.d("y").sNum()}%"
            // Each click flips limitsOpen. canConfig is passed so the panel body can decide
            // whether editing is allowed.
            SFold(
                limTitle,
                limitsOpen.value,
                { limitsOpen.value = !limitsOpen.value },
                AbcXyzScreenAbcXyzScreenClosure5x1x2x1x4(canConfig, scope, lim, saving, tick),
            )

            /* ── таблица ── */
            SH(wt("ax_list") + (if (cell.value.isEmpty()) "" else " · ${cell.value}") + " (${rows.size})")
            if (rows.isEmpty()) {
                SHint(wt("ax_none"))
            } else {
                // Each row is mapped together with its index, and the column set depends on dish.
                STable(columns(dish), rows.mapIndexed { index, x -> tableRow(index, x, dish) })
            }
        }
    }

    // для блюд в штуках — число, иначе сумма в манатах
    private fun fmt(r: JsonObject, v: Double): String =
        if (r.s("kind") == "dishes" && r.s("measure") == "qty") v.sNum() else moneyAzn(v)
}
