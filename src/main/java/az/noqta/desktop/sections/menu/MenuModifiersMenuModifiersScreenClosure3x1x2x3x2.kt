/*
 * Composable BoxScope slot content that renders the group's rule text at size 12.5, leaving
 * MText's other parameters at their defaults.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

internal class MenuModifiersMenuModifiersScreenClosure3x1x2x3x2(
    private val g: ModGroup,
) : ComposableBridge1(), @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxScope) {
        MText(g.rule, size = 12.5f)
    }
}
