/*
 * Draws the journal table: a header from cols, then one row per ledger journal entry in list
 * order. Each row fills seven cells, and cell i uses cols[i], so cols needs at least seven
 * entries.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.moneyAzn

/** The journal header + one row per journal entry. */
internal class StaffMealsScreenStaffMealsScreenClosure4x1x1x5(
    val cols: List<AccCol>,
    val l: Ledger,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(p1: ColumnScope) {
        AccHeader(cols)
        l.journal.forEach { r ->
            AccRow {
                AccCell(ledgerTime(r.at), Modifier.accCol(cols[0], this))
                AccCell(r.employee, Modifier.accCol(cols[1], this))
                AccCell(r.what, Modifier.accCol(cols[2], this))
                // A plus sign is added only for positive amounts, so 5 shows as "+" before the
                // formatted 5, while -3 and 0 get nothing added.
                AccCell(
                    (if (r.amount > 0) "+" else "") + moneyAzn(r.amount),
                    Modifier.accCol(cols[3], this), mono = true,
                    color = when {
                        // Positive amounts are red, negative ones dark teal and zero black,
                        // following the same sign test as the plus above.
                        r.amount > 0 -> NQ.Red
                        r.amount < 0 -> NQ.TealDark
                        else -> NQ.black
                    },
                )
                // The cost is shown only on meal rows; other rows leave it blank.
                AccCell(
                    if (r.kind == "meal") moneyAzn(r.cost) else "",
                    Modifier.accCol(cols[4], this), mono = true,
                )
                AccCell(r.note, Modifier.accCol(cols[5], this))
                AccCell(r.by, Modifier.accCol(cols[6], this))
            }
        }
    }
}
