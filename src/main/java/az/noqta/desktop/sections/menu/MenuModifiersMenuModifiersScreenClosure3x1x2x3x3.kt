/*
 * Composable BoxScope slot content that shows one tag per option of a modifier group, wrapping
 * onto new rows when the width runs out. Each tag's text comes from optText, which gets the shared
 * ingredient state with each option.
 */
package az.noqta.desktop.sections.menu

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp
import az.noqta.desktop.ui.kit.NQ

internal class MenuModifiersMenuModifiersScreenClosure3x1x2x3x3(
    private val g: ModGroup,
    private val ings: MutableState<List<MIng>>,
) : ComposableBridge1(), @Composable (BoxScope) -> Unit {
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    override fun invoke(scope: BoxScope) {
        // FlowRow needs the experimental opt-in above; 5 dp gaps separate tags within a row and
        // between rows.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(5.dp),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) { g.options.forEach { MTag(optText(ings, it), NQ.text2) } }
    }
}
