/*
 * Adds, edits and deletes an automatic discount rule through AutoDiscScreen, checking each step in
 * the stub's autodisc records. Rules from other tests may already exist, so the count is taken
 * first and edit and delete act on the last row, the rule just added.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class AutoDiscTest {
    @Test fun `a discount rule is added, edited and deleted through the screen`() = runComposeUiTest {
        val ctx = managerCtx()
        // Records persist between tests, so the check is relative to this count.
        val before = stub.records("autodisc").size
        setContent { AutoDiscScreen(ctx) }
        shown("ad_add")
        onNodeWithText("ad_add").performClick()
        shown("ad_save")
        type(0, "Happy hour")
        type(1, "15")
        onNodeWithText("ad_save").performClick()
        shown("Happy hour")
        val r = stub.records("autodisc").last()
        assertEquals(before + 1, stub.records("autodisc").size)
        // The value is stored as the text typed.
        assertEquals("15", r["value"])
        // With only name and value typed, the rule is saved for all seven days, as the strings 1
        // to 7.
        assertEquals((1..7).map(Int::toString), r["days"])

        onAllNodesWithText("ad_edit").onLast().performClick()
        shown("ad_save")
        type(0, "Lunch hour")
        onNodeWithText("ad_save").performClick()
        shown("Lunch hour")
        // Editing keeps the rule's id and changes its name in place.
        assertEquals("Lunch hour", stub.records("autodisc").single { it["id"] == r["id"] }["name"])

        // The first press asks, and the second hits the confirm button that shows the same
        // ad_delete text.
        onAllNodesWithText("ad_delete").onLast().performClick()
        onAllNodesWithText("ad_delete").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("autodisc").none { it["id"] == r["id"] } }
    }
}
