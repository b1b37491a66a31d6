/*
 * Renders the kind and measure selectors in a row inside an existing column, followed by the
 * loaded detail. Selector callbacks write straight into the shared MutableState holders passed in,
 * so picking a segment recomposes this composable and anything else reading those states. The
 * other holders and the scope go unchanged to the detail composable, which is built anew each time
 * the DLoad content runs.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope

/** Segmented selectors + the DLoad-wrapped detail. Continues the column. */
internal class AbcXyzScreenAbcXyzScreenClosure5x1(
    private val state: Loadable<JsonElement>,
    private val reload: () -> Unit,
    private val kindState: MutableState<String>,
    private val measureState: MutableState<String>,
    private val dish: Boolean,
    private val rows: List<JsonObject>,
    private val cellState: MutableState<String>,
    private val limitsOpenState: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val limState: MutableState<List<String>>,
    private val savingState: MutableState<Boolean>,
    private val tickState: MutableState<Int>,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        return with(columnScope) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Reading the value here subscribes this row to kindState, so changing the kind
                // re-decides whether the measure selector appears.
                val kind = kindState.value
                // The setter lambda is remembered so one callback instance survives
                // recompositions, and each option pairs an internal key with a label from wt.
                SSeg(
                    listOf("dishes" to wt("ax_k_dishes"), "ingredients" to wt("ax_k_ingredients")),
                    kind,
                    remember { { it: String -> kindState.value = it } },
                )
                // Measure choices exist only for dishes; with "ingredients" selected the selector
                // is hidden, but measureState keeps its last value.
                if (kind == "dishes") {
                    SSeg(
                        listOf(
                            "revenue" to wt("ax_m_revenue"),
                            "profit" to wt("ax_m_profit"),
                            "qty" to wt("ax_m_qty"),
                        ),
                        measureState.value,
                        remember { { it: String -> measureState.value = it } },
                    )
                }
            }
            DLoad(state, reload) { AbcXyzScreenAbcXyzScreenClosure5x1x2(dish, rows, cellState, limitsOpenState, scope, limState, savingState, tickState).invoke(it) }
        }
    }
}
