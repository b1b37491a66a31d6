/*
 * Renders the push settings row inside a RowScope, reading and writing only the push field of the
 * shared editState, with other OAEdit fields carried over through copy.
 */
package az.noqta.desktop.sections.settings

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** The push row: the push checkbox and a right-aligned explanatory note. */
internal class OwnerAlertsOwnerAlertsScreenClosure4x2x1x1x1x2(
    private val editState: MutableState<OAEdit>,
) : ComposableBridge1(), @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) {
            SetCheck(wt("oa_push"), checked = editState.value.push,
                onChange = { v -> editState.value = editState.value.copy(push = v) })
            // A fixed gap is enough here because the weighted note after it already fills the rest
            // of the row.
            Spacer(Modifier.width(8.dp))
            // weight(1f) gives the note all remaining width, so TextAlign.End can pin it to the
            // right edge; without the weight the text would sit just after the spacer.
            Text(wt("oa_push_sub"), style = inter(12.sp, color = NQ.gray),
                textAlign = TextAlign.End, modifier = Modifier.weight(1f))
        }
    }
}
