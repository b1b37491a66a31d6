/*
 * Draws the staff-meals table: a header built from cols, then one row per employee in the ledger,
 * in list order. Each row fills eight cells, and cell i uses cols[i], so cols needs at least eight
 * entries or the indexing throws. The ledger's one limit is repeated in every row beside that
 * employee's spend for today.
 */
package az.noqta.desktop.sections.access

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.money
import az.noqta.desktop.ui.kit.moneyAzn

/** Staff-meals header + one row per employee. */
internal class StaffMealsScreenStaffMealsScreenClosure4x1x1x4(
    val cols: List<AccCol>,
    val l: Ledger,
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {

    @Composable
    override fun invoke(p1: ColumnScope) {
        // The header and the rows share cols, which keeps their columns aligned.
        AccHeader(cols)
        l.employees.forEach { e ->
            AccRow {
                AccCell(e.name, Modifier.accCol(cols[0], this), bold = true, color = NQ.black)
                AccCell("${e.meals}", Modifier.accCol(cols[1], this), mono = true)
                AccCell(moneyAzn(e.mealCost), Modifier.accCol(cols[2], this), mono = true)
                AccCell(
                    "${money(e.eatenToday)} / ${moneyAzn(l.limit)}",
                    Modifier.accCol(cols[3], this), mono = true, maxLines = 1,
                )
                AccCell(moneyAzn(e.mealDebt), Modifier.accCol(cols[4], this), mono = true)
                AccCell(
                    moneyAzn(e.advances), Modifier.accCol(cols[5], this), mono = true,
                )
                AccCell(
                    moneyAzn(e.repaid), Modifier.accCol(cols[6], this), mono = true,
                )
                // Only a balance above zero is red, while zero or below stays black, so 12.5 is
                // red and 0 is black.
                AccCell(
                    moneyAzn(e.balance), Modifier.accCol(cols[7], this), mono = true,
                    bold = true,
                    color = if (e.balance > 0) NQ.Red else NQ.black,
                )
            }
        }
    }
}
