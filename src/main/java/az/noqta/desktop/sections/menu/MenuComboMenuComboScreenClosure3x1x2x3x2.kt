package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import az.noqta.desktop.ui.kit.NQ

/** The combo's title in the user's language. */
internal class MenuComboMenuComboScreenClosure3x1x2x3x2(private val combo: Combo) : ComposableBridge1(), @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(cell: BoxScope) = MText(combo.title, NQ.black, weight = FontWeight.SemiBold, maxLines = 2)
}
