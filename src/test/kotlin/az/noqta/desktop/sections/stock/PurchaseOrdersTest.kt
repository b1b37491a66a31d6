/*
 * Follows one purchase order on the purchase-orders screen: it is created with a supplier and one
 * line, sent, then received, after which the line's stock move is checked. Send and receive each
 * open a confirmation whose button has the same label as the one pressed, so the second press goes
 * to the last node with that text.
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

@OptIn(ExperimentalTestApi::class)
class PurchaseOrdersTest {
    @Test fun `an order is made, sent and received into stock`() = runComposeUiTest {
        val ctx = managerCtx()
        val ing = ingredient("Un əla")
        post("panel/supplier-create", mapOf("name" to "Dəyirman"))
        setContent { stockRoutes.getValue("purchase-orders")(ctx) }
        shown("purchaseorder_add_btn")
        onNodeWithText("purchaseorder_add_btn").performClick()
        shown("pa_pick_supplier")
        onNodeWithText("pa_pick_supplier").performClick()
        onNodeWithText("Dəyirman").performClick()
        onNodeWithText("tr_line_add").performClick()
        onNodeWithText("tr_pick").performClick()
        onNodeWithText("Un əla (kg)").performClick()
        // At this point only the line's quantity and price fields exist, so indexes 0 and 1 are
        // those two fields.
        type(0, "25")
        // Typed with a decimal comma; the move below expects 1.5.
        type(1, "1,5")
        onNodeWithText("save").performClick()
        shown("purchaseorder_send_btn")
        onNodeWithText("purchaseorder_send_btn").performClick()
        // Confirms the send; the same label is now on two nodes and the newest is the dialog's.
        onAllNodesWithText("purchaseorder_send_btn").onLast().performClick()
        shown("purchaseorder_receive_btn")
        onNodeWithText("purchaseorder_receive_btn").performClick()
        onAllNodesWithText("purchaseorder_receive_btn").onLast().performClick()
        // Receiving is stored asynchronously, so the order's status is polled.
        waitUntil(timeoutMillis = 5_000) { stub.records("purchase_order").last()["status"] == "received" }
        val m = stub.records("stock_move").single { it["ingredient_id"] == ing.toString() }
        // One purchase move of 25 at 1.5 must exist for the ingredient.
        assertEquals(listOf("in_purchase", 25.0, 1.5), listOf(m["col"], m["qty"], m["unit_cost"]))
    }
}
