/*
 * Receives 10 of an ingredient at cost 2 and writes off 3, then checks that the stock report shows
 * the ingredient, its balance of 10 - 3 = 7 kg, and the figure 70.0.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.sections.pos.jsonOf
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class StockReportTest {
    @Test fun `the report shows the balance and how many days it lasts`() = runComposeUiTest {
        val ctx = managerCtx()
        val ing = ingredient("Kartof")
        post("panel/invoice-receive", mapOf("branch_id" to 1, "warehouse_id" to 1,
            "lines" to jsonOf(listOf(mapOf("ingredient_id" to ing, "qty" to 10, "unit_cost" to 2)))))
        post("panel/stock-adjust", mapOf("branch_id" to 1, "warehouse_id" to 1, "ingredient_id" to ing, "qty_delta" to -3, "reason" to "writeoff"))
        setContent { stockRoutes.getValue("stockrep")(ctx) }
        shown("Kartof")
        shown("7 kg")
        shown("70.0")
    }
}
