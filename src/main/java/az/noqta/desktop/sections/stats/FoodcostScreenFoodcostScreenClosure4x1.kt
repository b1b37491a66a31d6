/*
 * Builds a content lambda that passes the loading state to DLoad and, on success, invokes the
 * closure built from both pick states and the applied pair on the loaded JSON.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonElement

fun FoodcostScreenFoodcostScreenClosure4x1(
    state: Loadable<JsonElement>,
    reload: () -> Unit,
    pickA: MutableState<Int>,
    pickB: MutableState<Int>,
    applied: MutableState<Pair<Int, Int>?>,
): @Composable ColumnScope.() -> Unit = {
    DLoad(state, reload) { FoodcostScreenFoodcostScreenClosure4x1x1(
        pickA, pickB, applied).invoke(it) }
}
