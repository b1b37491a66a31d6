/*
 * Renders the fact cell for one count line. While draft is true, it shows an editable numeric
 * input holding the pending entry from facts, keyed by line.id. Otherwise it shows right-aligned
 * semibold text with the line's recorded fact. Edits reach onFact through a remembered wrapper
 * object.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** Fact cell of a count line: editable input while the count is a draft, plain text otherwise. */
internal class StockCountCountGridClosure1x2x1x1x2x1x4(
    private val draft: Boolean,
    private val facts: Map<Int, String>,
    private val line: ScLine,
    private val onFact: (Int, String) -> Unit,
) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only draft picks the branch. The facts map is read only when editing, and line.fact is
        // read only when not.
        if (draft) {
            // A line with no entry in facts shows an empty input. Remember, keyed on onFact and
            // line, keeps the same change handler across recompositions until either one changes.
            DInput(
                value = facts[line.id] ?: "",
                onValueChange = remember(onFact, line) { StockCountCountGridClosure1x2x1x1x2x1x4x1x1(onFact, line) },
                modifier = Modifier.fillMaxWidth(),
                numeric = true,
            )
        } else {
            Text(
                text = line.fact?.let { SF.q(it) } ?: "—",
                modifier = Modifier.fillMaxWidth(),
                style = inter(13.sp, FontWeight.SemiBold, NQ.Black),
                textAlign = TextAlign.End,
            )
        }
    }
}
