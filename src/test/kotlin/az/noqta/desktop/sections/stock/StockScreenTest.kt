/*
 * Tests the main stock screen. It covers balances per warehouse with category filters, a write-off
 * and a hand-entered supplier invoice, and it drives a semi-finished production through produce
 * and StockModel with no UI. The helpers post through the app's client: wh lists a branch's
 * warehouses, and receive posts a one-line invoice at cost 2. open shows the screen and filters it
 * by name until the expected number of rows appears. Balances are checked both on screen and by
 * summing BackendStub's stock moves.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import az.noqta.desktop.sections.pos.jsonOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class StockScreenTest {
    private fun wh(branch: Int): List<Any?> {
        // The list call comes before the read, so the records include the warehouses that call
        // leaves for the branch; branch_id is compared as text so a number or a string both match.
        post("panel/warehouse-list", mapOf("branch_id" to branch))
        return stub.records("warehouse").filter { it["branch_id"].toString() == "$branch" }.map { it["id"] }
    }

    private fun receive(ing: Any?, wh: Any?, qty: Int, branch: Int = 1) = post("panel/invoice-receive", mapOf("branch_id" to branch,
        "warehouse_id" to wh, "lines" to jsonOf(listOf(mapOf("ingredient_id" to ing, "qty" to qty, "unit_cost" to 2)))))

    /**
     * One adjust button is shown per ingredient row, so waiting for rows buttons ends only once
     * the name filter has narrowed the list.
     */
    private fun ComposeUiTest.open(ctx: az.noqta.desktop.sections.Ctx, name: String, rows: Int = 1) {
        setContent { stockRoutes.getValue("stock")(ctx) }
        shown("stock_adjust_btn")
        type(0, name)
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("stock_adjust_btn").fetchSemanticsNodes().size == rows }
    }

    /** The [n]th field one can type in (date fields open a calendar instead). */
    private fun ComposeUiTest.typeIn(n: Int, text: String) = onAllNodes(hasSetTextAction() and isEnabled())[n].performTextReplacement(text)

    private fun ComposeUiTest.shownPart(text: String) =
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun `balances are shown by warehouse and category`() = runComposeUiTest {
        // Branch 2 keeps these warehouses and balances apart from the branch-1 records other tests
        // add to the shared BackendStub.
        val ctx = managerCtx().copy(branchId = 2)
        wh(2)
        post("panel/warehouse-save", mapOf("branch_id" to 2, "name" to "Soyuducu", "deleted" to false))
        // Listed again after the save, so whs.first() is the earlier warehouse and whs.last() is
        // Soyuducu.
        val whs = wh(2)
        val ing = ingredient("Buğda unu")
        receive(ing, whs.first(), 5, 2)
        receive(ing, whs.last(), 3, 2)
        receive(ingredient("Buğda kəpəyi"), whs.first(), 2, 2)
        // Both ingredients match the filter, so two rows are awaited.
        open(ctx, "Buğda", rows = 2)
        // The per-warehouse part reads Soyuducu 3 kg; the row total is 5 + 3 = 8 kg.
        shownPart("Soyuducu 3 kg")
        shown("8 kg")
        // Each pass adds a category, which shows 0 items, and then moves the first row still
        // without a category into it; Un takes Buğda unu and Kəpək takes Buğda kəpəyi.
        for (cat in listOf("Un", "Kəpək")) {
            onNodeWithText("stockcat_add").performScrollTo().performClick()
            // Field 0 is the name filter, so 1 is the new category's name.
            typeIn(1, cat)
            onNodeWithText("ok").performClick()
            shown("$cat · 0")
            onAllNodes(hasText("stockcat_none") and hasClickAction())[0].performScrollTo().performClick()
            onNodeWithText(cat).performClick()
            shown("$cat · 1")
        }
        // Filtering by Kəpək leaves only Buğda kəpəyi and its 2 kg.
        onNodeWithText("Kəpək · 1").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Buğda unu").fetchSemanticsNodes().isEmpty() }
        shown("2 kg")
    }

    @Test fun `a write-off lowers the balance`() = runComposeUiTest {
        val ctx = managerCtx()
        val ing = ingredient("Kərə yağı")
        receive(ing, wh(1).first(), 10)
        open(ctx, "Kərə yağı")
        shown("10 kg")
        onNodeWithText("stock_adjust_btn").performClick()
        // Writing off 4 from 10 leaves 6 and stores a move of -4.
        typeIn(1, "4")
        onNodeWithText("ok").performClick()
        shown("6 kg")
        val m = stub.records("stock_move").last { it["ingredient_id"] == ing.toString() }
        assertEquals("out_writeoff" to -4.0, m["col"] to m["qty"])
    }

    @Test fun `a supplier invoice entered by hand raises the balance`() = runComposeUiTest {
        val ctx = managerCtx()
        val ing = ingredient("Toz şəkər")
        open(ctx, "Toz şəkər")
        onNodeWithText("stock_receive_btn").performClick()
        // Fields 1 and 2 are the invoice number and the quantity.
        typeIn(1, "A-17")
        typeIn(2, "12")
        onNodeWithText("ok").performClick()
        shown("12 kg")
        assertEquals("A-17", stub.records("invoice").last()["invoice_no"])
        assertEquals(12.0, stub.records("stock_move").last { it["ingredient_id"] == ing.toString() }["qty"])
    }

    /**
     * Runs under runBlocking rather than a compose test, calling produce with a StockModel
     * directly.
     */
    @Test fun `producing a sauce asks about a shortage, writes off its recipe and is cancelled from the journal`() = runBlocking {
        managerCtx()
        val (tomato, oil) = ingredient("Pomidor") to ingredient("Zeytun yağı")
        // The sauce is a semi-finished item with a yield of 1 whose recipe takes 0.5 tomato and
        // 0.1 oil per unit.
        post("panel/ingredient-import", mapOf("apply" to "1", "rows" to jsonOf(listOf(mapOf("name" to "Pomidor sousu", "unit" to "kg",
            "semi" to 1, "semi_yield" to 1, "recipe" to listOf(mapOf("ingredient_id" to tomato, "qty" to 0.5), mapOf("ingredient_id" to oil, "qty" to 0.1)))))))
        val sauce = stub.records("ingredient").last()["id"] as Int
        // Only the tomato is received, so producing finds no oil and asks before going on.
        receive(tomato, wh(1).first(), 5)
        fun bal(ing: Any?) = stub.records("stock_move").filter { it["ingredient_id"] == ing.toString() }.sumOf { it["qty"] as Double }
        val model = StockModel(1, this)
        var asked: SConfirmReq? = null
        // The confirmation request is caught in asked instead of being shown, so the test can run
        // its action itself.
        produce(mutableStateListOf(ProdLine(sauce).apply { qty = "2" }), this, mutableStateOf(false), model, { asked = it }, emptyList(), mutableStateOf(0), false)
        while (asked == null) delay(50)
        asked!!.action()
        while (model.productions.isEmpty()) delay(50)
        // Producing 2 adds 2 sauce, leaves tomato at 5 - 2 × 0.5 = 4 and oil at 0 - 2 × 0.1 =
        // -0.2; rounding to one decimal removes floating-point noise from the sums.
        assertEquals(listOf(2.0, 4.0, -0.2), listOf(bal(sauce), bal(tomato), bal(oil)).map { Math.round(it * 10) / 10.0 })
        // The production record lists the tomato used as 1 kg, which is 2 × 0.5.
        assertEquals("Pomidor 1 kg", model.productions.first().consumed.first().let { "${it.name} ${it.qty.toInt()} ${it.unit}" })
        cancelProductionRequest(model.productions.first())
        // Cancelling reverses every move: sauce and oil go back to 0 and tomato to 5.
        assertEquals(listOf(0.0, 5.0, 0.0), listOf(bal(sauce), bal(tomato), bal(oil)).map { Math.round(it * 10) / 10.0 })
    }
}
