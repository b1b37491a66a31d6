/*
 * Draws a combo's image as a 40 dp thumbnail inside a box, packaged as a composable lambda object
 * that keeps the combo it was built for.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

internal class MenuComboMenuComboScreenClosure3x1x2x3x1(
    private val combo: Combo,
) : ComposableBridge1(), @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        val image = combo.image
        MThumb(image, 40.dp)
    }
}
