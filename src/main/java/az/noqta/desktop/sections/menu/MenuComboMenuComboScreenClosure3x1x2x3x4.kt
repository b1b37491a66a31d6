/*
 * Draws a combo's price cell in black semibold tabular text, using cur to format the price.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import az.noqta.desktop.ui.kit.NQ

import kotlin.jvm.functions.Function3

internal class MenuComboMenuComboScreenClosure3x1x2x3x4(private val combo: Combo) : ComposableBridge1(), @Composable (BoxScope) -> Unit {
    @Composable
    override fun invoke(it: BoxScope) {
        // Only banquet combos with a price of zero or less show an em dash. Non-banquet combos
        // always go through cur, even at zero.
        MText(
            if (combo.banquet && combo.price <= 0.0) {
                "\u2014"
            } else {
                cur(combo.price)
            },
            NQ.black,
            weight = FontWeight.SemiBold,
            tabular = true,
        )
    }
}
