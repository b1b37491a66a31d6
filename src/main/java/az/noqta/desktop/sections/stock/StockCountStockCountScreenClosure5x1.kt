/*
 * Turns a JSON payload into stock counts and shows them as a scrolling column of cards, or an
 * empty-state message with a checklist icon when there are none.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Checklist
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.objs
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DScroll

import com.google.gson.JsonElement

@Suppress("ClassNaming")
internal class StockCountStockCountScreenClosure5x1(
    private val openIdDelegate: androidx.compose.runtime.MutableState<Int?>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    @Composable
    override fun invoke(json: JsonElement) {
        // Each JSON object becomes one ScCount through ScCount.of.
        val list = json.objs().map { ScCount.of(it) }
        if (list.isEmpty()) SEmpty(wt("sc_none"), Icons.Outlined.Checklist)
        else DScroll(padding = 12.dp) {
            // Clicking a card writes that count's id into the shared openIdDelegate state.
            list.forEach { c -> CountCard(c) { openIdDelegate.value = c.id } }
        }
    }
}
