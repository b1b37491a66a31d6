/*
 * Creates a modifier group with one priced option through MenuModifiersScreen and checks the
 * modgroup record: the mode stays single, and the option keeps its name and a price typed with a
 * decimal comma.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class MenuModifiersTest {
    @Test fun `a modifier group is created with a priced option`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { MenuModifiersScreen(ctx) }
        shown("mod_add")
        val page = fields()
        onNodeWithText("mod_add").performClick()
        shown("mod_option_add")
        type(page, "Əlavələr")
        // Counting from page, the group name is at +0, the option's name at +3 and its price at
        // +6.
        type(page + 3, "Pendir")
        type(page + 6, "1,5")
        onNodeWithText("bl_save").performClick()
        shown("Əlavələr")
        val g = stub.records("modgroup").last()
        assertEquals("single", g["mode"])
        val opt = (g["options"] as List<*>).single() as Map<*, *>
        assertEquals("Pendir", opt["name_az"])
        // 1,5 is stored as the number 1.5, not as text.
        assertEquals(1.5, opt["price"])
    }
}
