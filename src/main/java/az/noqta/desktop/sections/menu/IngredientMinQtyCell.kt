/*
 * Shows ing.minQty formatted by mq, aligned to the end. A null minQty skips the let and leaves the
 * cell blank.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import az.noqta.desktop.ui.kit.NQ

internal class IngredientMinQtyCell(
    private val ing: Ing,
) {
    @Composable
    operator fun BoxScope.invoke() {
        MText(ing.minQty?.let { mq(it) } ?: "", color = NQ.black, alignEnd = true)
    }
}
