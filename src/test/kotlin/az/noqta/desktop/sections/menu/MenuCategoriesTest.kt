/*
 * Tests the menu categories screen as a manager: a category is created, renamed and deleted, and
 * the default category margin is saved and read back after the screen is rebuilt. Each change is
 * checked in BackendStub's category or margin-config records. The create and edit forms are both
 * typed into at position page, the input count read before the first form opens.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class MenuCategoriesTest {
    @Test fun `a category is created, renamed and deleted through the screen`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { MenuCategoriesScreen(ctx) }
        shown("category_add_btn")
        val page = fields()
        onNodeWithText("category_add_btn").performClick()
        shown("category_name_ru")
        // page points past the page's own inputs, at the form's first input, which the record
        // stores as name_az.
        type(page, "Salatlar")
        onAllNodesWithText("category_add_btn").onLast().performClick()
        shown("Salatlar")
        assertEquals("Salatlar", stub.records("category").last()["name_az"])

        // Pressing the name opens that category's editor, with the edit button shown.
        onNodeWithText("Salatlar").performClick()
        shown("category_edit_btn")
        type(page, "Salads")
        onAllNodesWithText("category_save_btn").onLast().performClick()
        shown("Salads")
        val id = stub.records("category").single { it["name_az"] == "Salads" }["id"]

        onNodeWithContentDescription("Outlined.Close").performClick()
        onAllNodesWithText("category_delete_btn").onLast().performClick()
        // Deletion lands asynchronously, so the records are polled until no category has the saved
        // id.
        waitUntil(timeoutMillis = 5_000) { stub.records("category").none { it["id"] == id } }
        assertTrue(stub.records("category").none { it["id"] == id })
    }

    @Test fun `the default category margin is saved and shown again`() = runComposeUiTest {
        val ctx = managerCtx()
        var shownAgain by mutableStateOf(0)
        setContent { key(shownAgain) { MenuCategoriesScreen(ctx) } }
        shown("margin_default_label")
        // Input 1 is the margin; the record must then hold the number 25.0 under margin_min.
        type(1, "25")
        onNodeWithText("category_save_btn").performClick()
        // singleOrNull keeps the wait failing unless there is exactly one margin-config record.
        waitUntil(timeoutMillis = 5_000) { stub.records("margin-config").singleOrNull()?.get("margin_min") == 25.0 }
        // Bumping the key rebuilds the screen from scratch, so the 25 seen next must come from a
        // fresh load.
        shownAgain++
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction() and hasText("25")).fetchSemanticsNodes().isNotEmpty() }
    }
}
