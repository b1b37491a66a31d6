/*
 * Shows ing.maxQty formatted by mq, aligned to the end. A null maxQty skips the let and leaves the
 * cell blank.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import az.noqta.desktop.ui.kit.NQ

internal class IngredientMaxQtyCell(
    private val ing: Ing,
) {
    @Composable
    operator fun BoxScope.invoke() {
        MText(ing.maxQty?.let { mq(it) } ?: "", color = NQ.black, alignEnd = true)
    }
}
