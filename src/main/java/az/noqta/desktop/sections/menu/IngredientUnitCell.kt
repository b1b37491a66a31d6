/*
 * Shows ing.unit unformatted in black, without alignEnd, unlike the number cells that align to the
 * end.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import az.noqta.desktop.ui.kit.NQ

internal class IngredientUnitCell(
    private val ing: Ing,
) {
    @Composable
    operator fun BoxScope.invoke() {
        MText(ing.unit, color = NQ.black)
    }
}
