/*
 * Draws one row of a stock count grid for the line at index i, followed by a divider. It works out
 * the fact, difference and amount for that line, then hands them to the cells along with a colour.
 * Draft counts compute these values live from the typed entries in facts. Other counts use the
 * values already stored on the line.
 */
package az.noqta.desktop.sections.stock

import az.noqta.desktop.ui.kit.ComposableBridge2

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.num

internal class StockCountCountGridLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure103x102x101x100x4(
    private val items: List<ScLine>,
    private val draft: Boolean,
    private val facts: Map<Int, String>,
    private val count: ScCount,
    private val onFact: (lineId: Int, value: String) -> Unit,
) : ComposableBridge2(), @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val it = items[i]
        // In draft mode the fact is the typed string for this line id, and a missing or blank
        // entry gives null, so the row shows no difference yet.
        val factVal: Double? = if (draft) facts[it.id]?.takeIf { s -> s.isNotBlank() }?.num() else it.fact
        // A draft difference is fact minus book: fact 12 and book 10 give 2.0. It is null when
        // there is no fact or the line has no book value.
        val diff = if (factVal == null) null else if (draft) it.book?.let { b -> factVal - b } else it.diff
        // A missing unit cost counts as 0, so a difference of 2.0 then gives an amount of 0.0.
        val amount = if (draft) diff?.let { d -> d * (it.unitCost ?: 0.0) } else if (it.fact != null) it.amount else null
        // The 1e-4 tolerance treats tiny rounding leftovers such as -0.00005 as zero, and a null
        // difference also gets the neutral NQ.text2 colour.
        val dc = if ((diff ?: 0.0) < -1e-4) NQ.red else if ((diff ?: 0.0) > 1e-4) STone.ok else NQ.text2
        Row(Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            CountGridCell(null, StockCountCountGridClosure1x2x1x1x2x1x1(it))
            CountGridCell(80.dp, StockCountCountGridClosure1x2x1x1x2x1x2(it))
            if (count.showBook) CountGridCell(110.dp, StockCountCountGridClosure1x2x1x1x2x1x3(it))
            // The fact cell receives the draft flag, facts and onFact so it can edit or display
            // the entry.
            CountGridCell(140.dp, StockCountCountGridClosure1x2x1x1x2x1x4(draft, facts, it, onFact))
            if (count.showBook) {
                CountGridCell(110.dp, StockCountCountGridClosure1x2x1x1x2x1x5(diff, dc))
                CountGridCell(130.dp, StockCountCountGridClosure1x2x1x1x2x1x6(amount, dc))
            }
        }
        HorizontalDivider(color = NQ.border)
    }
}
