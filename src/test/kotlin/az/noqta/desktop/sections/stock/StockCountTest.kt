/*
 * Runs a full stock count on the count screen: it is started and created, its sheet printed, a
 * found quantity entered, the count finished and its act printed. Printing is checked through
 * files written to the system temp folder and found by the name prefix noqta-<kind>-<count id>.
 * Finishing with 7 found against an empty balance must leave a single in_surplus move of 7.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.io.File

@OptIn(ExperimentalTestApi::class)
class StockCountTest {
    /** The newest printed page whose name starts with [name]. */
    private fun printed(name: String) = File(System.getProperty("java.io.tmpdir")).listFiles { f -> f.name.startsWith("noqta-$name") }
        ?.maxByOrNull { it.lastModified() }?.readText().orEmpty()

    @Test fun `a count is created, its sheet printed, its quantity entered, done and its act printed`() = runComposeUiTest {
        val ctx = managerCtx()
        val ing = ingredient("Düyü")
        setContent { stockRoutes.getValue("stockcount")(ctx) }
        shown("sc_start")
        onNodeWithText("sc_start").performClick()
        shown("sc_create")
        onNodeWithText("sc_create").performClick()
        shown("sc_do")
        val id = stub.records("count").last()["id"]
        onNodeWithText("sc_sheet").performClick()
        waitUntil(timeoutMillis = 5_000) { printed("count-sheet-$id").contains("Düyü") }
        // Field 0 filters the count by name; once the row shows, field 1 is its found quantity.
        type(0, "Düyü")
        shown("Düyü")
        type(1, "7")
        // The typed fact is saved on its own a moment later.
        waitUntil(timeoutMillis = 5_000) { (stub.records("count").last()["lines"] as List<*>).any { (it as Map<*, *>)["fact"] == 7.0 } }
        onNodeWithText("sc_do").performClick()
        // Confirms in the dialog, whose button shares the label.
        onAllNodesWithText("sc_do").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("count").last()["status"] == "done" }
        val m = stub.records("stock_move").single { it["ingredient_id"] == ing.toString() }
        assertEquals("in_surplus", m["col"])
        // Nothing was in stock and 7 was found, so the surplus is 7.
        assertEquals(7.0, m["qty"])
        shown("sc_act")
        onNodeWithText("sc_act").performClick()
        waitUntil(timeoutMillis = 5_000) { printed("count-act-$id").contains("Düyü") }
    }
}
