/*
 * Covers two bulk paths of the purchase-orders screen. The first receives a supplier invoice from
 * a CSV returned by a replaced openFileChooser. The second creates orders automatically for
 * ingredients below their minimum. The first test checks the purchase move and that ticking
 * ii_remember stores a name-to-ingredient match. The second checks that the suggested order line
 * carries the ingredient's name, minimum quantity and cost.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.ui.kit.openFileChooser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

@OptIn(ExperimentalTestApi::class)
class PurchaseOrdersSheetsTest {
    @TempDir lateinit var dir: File

    @Test fun `a supplier invoice is received from a spreadsheet`() = runComposeUiTest {
        val ctx = managerCtx()
        val ing = ingredient("Pomidor")
        post("panel/supplier-create", mapOf("name" to "Bazar"))
        // Semicolon-separated with a decimal comma, so the stored unit cost of 1.2 shows the
        // parser reads 1,2 correctly.
        val sheet = File(dir, "qaime.csv").apply { writeText("Ad;Miqdar;Qiymət\nPomidor;10;1,2\n") }
        openFileChooser = { listOf(sheet) }
        setContent { stockRoutes.getValue("purchase-orders")(ctx) }
        shown("ii_title")
        onNodeWithText("ii_title").performClick()
        shown("ii_pick_supplier")
        onNodeWithText("ii_pick_supplier").performClick()
        onNodeWithText("Bazar").performClick()
        onNodeWithText("ii_file").performClick()
        // Waits until the file's rows have been read and matched before ticking remember and
        // receiving.
        shown("ii_via_name")
        onNodeWithText("ii_remember").performClick()
        onNodeWithText("ii_receive").performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("stock_move").any { it["ingredient_id"] == ing.toString() } }
        val m = stub.records("stock_move").single { it["ingredient_id"] == ing.toString() }
        // The move is a purchase of 10 at 1.2, straight from the one CSV row.
        assertEquals(listOf("in_purchase", 10.0, 1.2), listOf(m["col"], m["qty"], m["unit_cost"]))
        // single also fails if the name was stored twice.
        assertEquals(ing, stub.records("import_match").single { it["name"] == "Pomidor" }["ingredient_id"])
    }

    @Test fun `an order is suggested for what runs below its minimum`() = runComposeUiTest {
        val ctx = managerCtx()
        post("panel/supplier-create", mapOf("name" to "Süd zavodu"))
        val sup = stub.records("supplier").last()["id"]
        // The ingredient has no stock and a minimum of 12, so the suggested line is 12 at its cost
        // of 1.5.
        post("panel/ingredient-create", mapOf("name" to "Süd", "unit" to "l", "cost_per_unit" to "1.5", "min_qty" to "12", "supplier_id" to sup))
        setContent { stockRoutes.getValue("purchase-orders")(ctx) }
        shown("pa_auto_btn")
        onNodeWithText("pa_auto_btn").performClick()
        shown("Süd zavodu")
        onNodeWithText("pa_auto_create").performClick()
        // supplier_id is held as text in the order records, hence the toString comparison.
        waitUntil(timeoutMillis = 5_000) { stub.records("purchase_order").any { it["supplier_id"] == sup.toString() } }
        val line = (stub.records("purchase_order").single { it["supplier_id"] == sup.toString() }["lines"] as List<*>).single() as Map<*, *>
        assertEquals(listOf("Süd", 12.0, 1.5), listOf(line["ingredient_name"], line["qty"], line["unit_cost"]))
    }
}
