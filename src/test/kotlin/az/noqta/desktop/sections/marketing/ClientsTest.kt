/*
 * Finds a guest through ClientsScreen with a lower-case part of the name, edits the name and sets
 * points in the edit form, then checks the points stored on the stub's guest record.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ClientsTest {
    @Test fun `a guest is found, renamed and given bonus points through the screen`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = guest("Rəşad Quliyev", "994553334455")
        setContent { ClientsScreen(ctx) }
        shown("Rəşad Quliyev")
        // A lower-case part of the name still lists the guest.
        type(0, "rəşad")
        shown("Rəşad Quliyev")
        onNodeWithContentDescription("guest_edit_btn").performClick()
        shown("guest_edit_save")
        type(1, "Rəşad Q.")
        // The seventh text field of the edit form carries the points; the stub stores them as
        // Double.
        type(6, "150")
        onNodeWithText("guest_edit_save").performClick()
        shown("Rəşad Q.")
        val g = stub.records("guest").single { it["id"] == id }
        assertEquals(150.0, g["points"])
    }
}
