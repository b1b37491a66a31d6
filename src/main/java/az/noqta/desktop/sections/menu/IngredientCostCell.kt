/*
 * Shows ing.cost formatted through smallMoney as black text aligned to the end of the cell box.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import az.noqta.desktop.ui.kit.NQ

internal class IngredientCostCell(
    private val ing: Ing,
) {
    @Composable
    operator fun BoxScope.invoke() {
        MText(smallMoney(ing.cost), color = NQ.black, alignEnd = true)
    }
}
