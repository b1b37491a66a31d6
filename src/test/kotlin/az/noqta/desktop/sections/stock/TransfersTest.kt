/*
 * Drives the stock transfers screen through one whole transfer. A manager creates a transfer with
 * a single ingredient line of 4 and sends it from branch 1. With the same context switched to
 * branch 2, the manager then receives it. The context is held in Compose state, so reassigning it
 * recomposes the route without calling setContent again. Each status change is awaited on the
 * BackendStub's transfer records, and the test ends by checking the two stock moves written for
 * the ingredient.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class TransfersTest {
    @Test fun `a transfer is sent from branch 1 and received in branch 2`() = runComposeUiTest {
        val manager = managerCtx()
        val ing = ingredient("Mərcimək")
        var ctx by mutableStateOf(manager)
        setContent { stockRoutes.getValue("transfers")(ctx) }
        shown("tr_new")
        onNodeWithText("tr_new").performClick()
        onNodeWithText("tr_line_add").performClick()
        onNodeWithText("tr_pick").performClick()
        onNodeWithText("Mərcimək (kg)").performClick()
        type(0, "4")
        onNodeWithText("save").performClick()
        shown("tr_send")
        onNodeWithText("tr_send").performClick()
        // The first click brings up a second tr_send node, and the last node with that text is
        // clicked to confirm. tr_receive below works the same way.
        onAllNodesWithText("tr_send").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("transfer").last()["status"] == "sent" }

        // Only branchId changes, so the same manager now acts for branch 2 and the screen shows
        // the receive action.
        ctx = manager.copy(branchId = 2)
        shown("tr_receive")
        onNodeWithText("tr_receive").performClick()
        onAllNodesWithText("tr_receive").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("transfer").last()["status"] == "received" }
        val moves = stub.records("stock_move").filter { it["ingredient_id"] == ing.toString() }
        // Sending takes 4 from branch 1 and receiving adds 4 to branch 2, in that order. The
        // expected pairs are ("1", -4.0) then ("2", 4.0), with branch ids compared as strings.
        assertEquals(listOf("1" to -4.0, "2" to 4.0), moves.map { it["branch_id"] to it["qty"] })
    }
}
