/*
 * Checks the business lunch screen as a manager: a lunch is saved with its price, days and one
 * dish per course, and the section's name is saved and seen again after the screen is rebuilt.
 * Dishes are created with post before setContent so they appear in the screen's pickers. Form
 * inputs are addressed relative to fields(), read once the list has loaded.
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
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class MenuBizLunchTest {
    @Test fun `a lunch is saved with its price, days and a dish per course`() = runComposeUiTest {
        val ctx = managerCtx()
        post("panel/menu-create", mapOf("branch_id" to 1, "title_az" to "Mərci şorbası", "price" to "3"))
        val dish = stub.records("menu").last()["id"]
        setContent { MenuBizLunchScreen(ctx) }
        shown("bl_label_save")   // the list has loaded, with the section's name fields
        // The page's own inputs come before the form's, so the form is addressed from page onward.
        val page = fields()
        onNodeWithText("bl_add").performClick()
        shown("bl_course_add")
        // The price is typed with a decimal comma; the record must hold 9.5.
        type(page + 3, "9,5")
        // Pressing bl_d6 makes the saved days 1 to 6, so days 1 to 5 are already on when the form
        // opens.
        onNodeWithText("bl_d6").performClick()
        // onFirst picks the dish in the first course's picker.
        onAllNodesWithText("Mərci şorbası").onFirst().performClick()
        onNodeWithText("bl_save").performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("bizlunch").isNotEmpty() }
        val l = stub.records("bizlunch").last()
        assertEquals("9.5", l["price"])
        assertEquals(listOf(1, 2, 3, 4, 5, 6), l["days"])
        val courses = (l["courses_raw"] as Map<*, *>)["all"] as List<*>
        assertEquals(3, courses.size)
        // The item id may come back as a double, so .0 is stripped before comparing; for example
        // 7.0 becomes 7.
        assertEquals(listOf(dish.toString()), ((courses[0] as Map<*, *>)["items"] as List<*>).map { it.toString().removeSuffix(".0") })
        shown("bl_d1, bl_d2, bl_d3, bl_d4, bl_d5, bl_d6")
    }

    @Test fun `the lunch section's name is saved and shown again`() = runComposeUiTest {
        val ctx = managerCtx()
        var shownAgain by mutableStateOf(0)
        // key(shownAgain) discards the screen and its remembered state whenever the counter
        // changes, so after the bump below the name has to be loaded again from the back end.
        setContent { key(shownAgain) { MenuBizLunchScreen(ctx) } }
        shown("bl_label_save")
        // The input three from the end is the section name the test types into.
        type(fields() - 3, "Günorta")
        onNodeWithText("bl_label_save").performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("bizlunch-label").any { it["az"] == "Günorta" } }
        shownAgain++
        waitUntil(timeoutMillis = 5_000) { onAllNodes(hasSetTextAction() and hasText("Günorta")).fetchSemanticsNodes().isNotEmpty() }
    }
}
