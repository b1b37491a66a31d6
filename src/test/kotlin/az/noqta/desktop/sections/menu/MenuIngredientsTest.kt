/*
 * Covers MenuIngredientsScreen as a manager: an ingredient's cost and stock limits are edited
 * before it is deleted, the costing method is switched, and ingredients are imported from a CSV
 * file. Changes are checked in BackendStub's ingredient and cost-method records. The import test
 * points openFileChooser at a temp file and resets it in finally.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import az.noqta.desktop.ui.kit.openFileChooser
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class MenuIngredientsTest {
    @Test fun `an ingredient's cost and limits are edited, then it is deleted`() = runComposeUiTest {
        val ctx = managerCtx()
        // Created with post before setContent so the first load lists it.
        post("panel/ingredient-create", mapOf("name" to "Un", "unit" to "kg", "cost_per_unit" to "1.2"))
        val id = stub.records("ingredient").last()["id"]
        setContent { MenuIngredientsScreen(ctx) }
        shown("Un")
        val page = fields()
        onNodeWithText("Un").performClick()
        shown("bl_save")
        // Counting from page, the cost is at +2, the minimum at +3 and the maximum at +4; 2,5 is
        // saved as 2.5.
        type(page + 2, "2,5")
        type(page + 3, "3")
        type(page + 4, "10")
        onNodeWithText("bl_save").performClick()
        // min_qty becomes 3 only through this save, so once it appears the other fields can be
        // read.
        waitUntil(timeoutMillis = 5_000) { stub.records("ingredient").single { it["id"] == id }["min_qty"] == "3" }
        val r = stub.records("ingredient").single { it["id"] == id }
        assertEquals("2.5", r["cost_per_unit"])
        assertEquals("10", r["max_qty"])
        shown("10")

        // The row menu holds the delete item; its confirm repeats the label, so onLast presses the
        // confirm.
        onNodeWithContentDescription("Outlined.MoreVert").performClick()
        onNodeWithText("ingredient_delete_btn").performClick()
        onAllNodesWithText("ingredient_delete_btn").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("ingredient").none { it["id"] == id } }
    }

    @Test fun `the costing method is switched`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { MenuIngredientsScreen(ctx) }
        shown("cm_fifo")
        onNodeWithText("cm_fifo").performClick()
        // Exactly one cost-method record must exist, and it must hold fifo.
        waitUntil(timeoutMillis = 5_000) { stub.records("cost-method").singleOrNull()?.get("method") == "fifo" }
    }

    @Test fun `ingredients are imported from a file`() = runComposeUiTest {
        val ctx = managerCtx()
        // A header and one data row, so the import should find one new ingredient and none to
        // update.
        val csv = Files.createTempFile("ingredients", ".csv").toFile().apply { writeText("name,unit,cost_per_unit\nSoğan,kg,0.8\n") }
        openFileChooser = { listOf(csv) }
        try {
            setContent { MenuIngredientsScreen(ctx) }
            onNodeWithText("io_import").performClick()
            // The preview counts one row to add and none to update; the ingredient is checked only
            // after io_b_apply is pressed.
            shown("+1 · ↻0")
            onNodeWithText("io_b_apply").performClick()
            shown("Soğan")
            val r = stub.records("ingredient").single { it["name"] == "Soğan" }
            assertEquals("0.8", r["cost_per_unit"])
            // The imported ingredient is deleted so it does not stay in the records after this
            // test.
            post("panel/ingredient-delete", mapOf("id" to r["id"]))
        } finally { openFileChooser = null }
    }
}
