/*
 * Composable BoxScope slot content that shows one modifier group's name as semibold black text;
 * the scope parameter is not read.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import az.noqta.desktop.ui.kit.NQ

internal class MenuModifiersMenuModifiersScreenClosure3x1x2x3x1(
    private val g: ModGroup,
) : ComposableBridge1(), @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        MText(g.name, NQ.black, weight = FontWeight.SemiBold)
    }
}
