/*
 * Exercises the order screen's scanning, weighed items, discounts, promo codes, loyalty cards,
 * debt, staff meals, part cancels, QR links and stamp questions. Each test builds an order on the
 * shared BackendStub and clicks through OrderScreen or OrderDetailDialog by string keys. The init
 * block seeds Su at 1.5 with a barcode once. order() makes table orders of two Su, worth 3.0, and
 * the discount, promo and debt numbers below start from that. Tests that add branch-wide records
 * such as payment-config or loyalty-card remove them in finally, so later tests don't run into
 * them.
 */
package az.noqta.desktop.staff.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.Session
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.ui.order.OrderDetailDialog
import az.noqta.desktop.staff.ui.order.OrderScreen
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The staff order screen's scan, discounts, loyalty card and the pay dialog's other methods, against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class OrderPayJobsTest {
    private val stub = BackendStub.shared()
    private val session: Session = waiterSession()
    private val repo = StaffNet.repository
    private val tag = System.nanoTime().toString().takeLast(5)

    init {
        // The store is shared, so Su is added only when no earlier instance has added it.
        if (stub.records("menu").none { it["title_az"] == "Su" })
            stub.store.add("menu", mapOf("title_az" to "Su", "title_en" to "Su", "title_ru" to "Su", "price" to "1.5", "in_stock" to 1, "barcode" to "4760000000017"))
    }

    /**
     * Two Su at 1.5 gives every order here a total of 3.0.
     */
    private fun order(table: String, qty: Int = 2): String = tableOrder(table, "Su", qty)

    @Test fun `a barcode typed in the menu search and Enter adds its item`() = runComposeUiTest {
        // A null order id opens a new order for table S plus tag.
        setContent { OrderScreen(session, 1, "S$tag", null) {} }
        waitText("Su")
        // The menu search is the only text field before any dialog opens, so the barcode goes into
        // it.
        onNode(hasSetTextAction()).performTextInput("4760000000017")
        onNode(hasSetTextAction()).performImeAction()
        waitFor { onAllNodesWithText("Su").fetchSemanticsNodes().size == 2 } // the menu's tile and the new line
        onNodeWithText("waiter_send").performClick()
        waitFor { stub.records("order").any { it["name"] == "S$tag" } }
        @Suppress("UNCHECKED_CAST") val items = stub.records("order").single { it["name"] == "S$tag" }["items"] as List<Map<String, Any?>>
        // One scan adds a quantity of 1.
        assertEquals(listOf("Su" to 1), items.map { it["title"] to it["qty"] })
    }

    /** Types [grams] into the open amount dialog and adds them, after an empty amount was refused. */
    private fun ComposeUiTest.weigh(grams: String) {
        waitText("desk_shop_amount_ask")
        // The first click, with the field still empty, must be refused and leave the dialog open
        // for the input below.
        onNodeWithText("weight_add").performClick()
        // onLast picks the dialog's field rather than the menu search, which stays first.
        onAllNodes(hasSetTextAction()).onLast().performTextInput(grams)
        onNodeWithText("weight_add").performClick()
    }

    @Test fun `a weighed item tapped or scanned asks its weight and is sent priced for it`() = runComposeUiTest {
        // The barcode ends in tag, so it never matches an earlier run's item.
        stub.store.add("menu", names("Ət$tag") + mapOf("price" to "20", "in_stock" to 1, "sold_by_weight" to 1, "barcode" to "47$tag"))
        setContent { OrderScreen(session, 1, "W$tag", null) {} }
        waitText("Ət$tag")
        onNodeWithText("Ət$tag").performClick()
        // The weight is in grams against a price of 20, so 350 g gives 20 × 0.35 = 7.0.
        weigh("350")
        // With the dialog closed, index 0 is the menu search again, and the scanned barcode must
        // open the amount dialog a second time.
        onAllNodes(hasSetTextAction())[0].performTextInput("47$tag")
        onAllNodes(hasSetTextAction())[0].performImeAction()
        weigh("500")
        onNodeWithText("waiter_send").performClick()
        waitFor { stub.records("order").any { it["name"] == "W$tag" } }
        @Suppress("UNCHECKED_CAST") val items = stub.records("order").single { it["name"] == "W$tag" }["items"] as List<Map<String, Any?>>
        // Each weighing becomes its own line, with the grams in the title: 500 g gives 10.0.
        assertEquals(listOf("Ət$tag (350 q)" to 7.0, "Ət$tag (500 q)" to 10.0), items.map { it["title"] to it["price"] })
    }

    @Test fun `a 10 percent discount asks a manager's PIN, refuses a wrong one and applies with the manager's`() = runComposeUiTest {
        val id = order("P$tag")
        setContent { OrderScreen(session, 1, "", id) {} }
        fun ask(pin: String) {
            waitText("disc_title_order"); onNodeWithText("disc_title_order").performClick()
            // Picks the 10% preset and applies it, which brings up the PIN prompt.
            onNodeWithText("10%").performClick()
            onNodeWithText("new_order_discount").performClick()
            waitText("approve_pin")
            onAllNodes(hasSetTextAction()).onLast().performTextInput(pin)
            onNodeWithText("approve_pin").performClick()
        }
        // A PIN that is not a manager's. The prompt still closes, but nothing is applied.
        ask("1111")
        waitFor { onAllNodesWithText("approve_pin").fetchSemanticsNodes().isEmpty() }
        // disc_value may be missing after the refusal, so null counts as 0.0.
        assertEquals(0.0, (stored(id)["disc_value"] as Number?)?.toDouble() ?: 0.0)
        ask("2222")
        waitFor { stored(id)["disc_value"] == 10.0 }
        // 3.0 less 10% is 2.7.
        assertEquals(2.7, stored(id)["total"])
        // The discounted order on screen is still offered as a debt.
        onNodeWithText("pay_title").performClick()
        waitText("order_payment_method_debt")
    }

    @Test fun `a promo code takes its discount off the order`() = runComposeUiTest {
        // The code is saved in upper case and takes a fixed amount of 1 off.
        stub.store.add("promo", mapOf("code" to "YAZ$tag", "kind" to "amount", "value" to "1", "active" to "1"))
        val id = order("Q$tag")
        setContent { OrderScreen(session, 1, "", id) {} }
        waitText("disc_title_order"); onNodeWithText("disc_title_order").performClick()
        waitText("promo_apply")
        // Typed in lower case, yet the order ends up with the upper-case code, so the match does
        // not depend on case.
        onAllNodes(hasSetTextAction()).onLast().performTextInput("yaz$tag")
        onNodeWithText("promo_apply").performClick()
        waitFor { stored(id)["promo_code"] == "YAZ$tag" }
        // 3.0 − 1 = 2.0.
        assertEquals(2.0, stored(id)["total"])
    }

    @Test fun `a loyalty card code typed with Enter in the pay dialog finds the card without paying, and its reward is redeemed`() = runComposeUiTest {
        // The reward points at Su by its menu id as a string.
        val su = stub.records("menu").first { it["title_az"] == "Su" }["id"].toString()
        stub.store.add("loyalty-card", mapOf("stamp_count" to "5", "stamp_reward_menu_id" to su))   // as the back office saves the reward
        // The guest starts with one reward waiting.
        stub.store.add("guest", mapOf("name" to "Aysel", "serial" to "C$tag", "rewards" to 1, "stamps" to 2))
        val id = order("L$tag")
        setContent { OrderScreen(session, 1, "", id) {} }
        waitText("pay_title"); onNodeWithText("pay_title").performClick()
        waitText("scan_card_find")
        onAllNodes(hasSetTextAction()).onLast().performTextInput("C$tag")
        // Enter is sent as a key press rather than an IME action, the way a card reader ends its
        // input.
        onAllNodes(hasSetTextAction()).onLast().performKeyInput { pressKey(Key.Enter) }
        waitFor { onAllNodes(hasText("loyalty_redeem · Su") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }   // the lookup has ended
        onNodeWithText("loyalty_redeem · Su").performClick()
        // Redeeming records the rewarded item's title on the order.
        waitFor { stored(id)["rewards"] == listOf("Su") }
        // The guest's rewards drop from 1 to 0, and the card's serial is set on the order. The
        // order stays unpaid, because Enter only looked the card up.
        assertEquals(listOf(0, "C$tag", "unpaid"), listOf(stub.records("guest").single { it["serial"] == "C$tag" }["rewards"], stored(id)["serial"],
            stored(id)["payment_status"]))
    }

    @Test fun `an order is paid as a guest's debt`() = runComposeUiTest {
        // The debtor starts at 0.0, so the stored debt afterwards equals the order total.
        stub.store.add("debt-guest", mapOf("name" to "Rauf$tag", "phone" to "+994551230000", "debt" to 0.0))
        val id = order("R$tag")
        var closed = false
        setContent { OrderScreen(session, 1, "", id) { closed = true } }
        waitText("pay_title"); onNodeWithText("pay_title").performClick()
        onNodeWithText("order_payment_method_debt").performClick()
        onNodeWithText("debt_pick_client").performClick()
        waitText("debt_search")
        onAllNodes(hasSetTextAction()).onLast().performTextInput("Rauf$tag")
        // The search field holds the same text, so only a node without a text action can be the
        // result row.
        waitFor { onAllNodes(hasText("Rauf$tag") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasText("Rauf$tag") and !hasSetTextAction()).performClick()
        onNodeWithText("rc_done").performClick()
        // The debtor is attached to the order before pay_do, and the dialog then shows the name.
        waitFor { stored(id)["debt_guest_id"] != null }
        waitText("Rauf$tag", substring = true)
        onNodeWithText("pay_do").performClick()
        waitFor { closed }
        // The debt becomes 0.0 + 3.0.
        assertEquals(listOf("paid", "debt", 3.0), listOf(stored(id)["payment_status"], stored(id)["payment_method"],
            stub.records("debt-guest").single { it["name"] == "Rauf$tag" }["debt"]))
    }

    @Test fun `an order is closed as the waiter's staff meal`() = runComposeUiTest {
        val id = order("M$tag")
        var closed = false
        setContent { OrderScreen(session, 1, "", id) { closed = true } }
        waitText("pay_title"); onNodeWithText("pay_title").performClick()
        onNodeWithText("sm_k_meal").performClick()
        waitText("sm_menu_sum")
        onNodeWithText("pay_do").performClick()
        waitFor { closed }
        // A staff meal closes the order as done and records staff_name, which must be Waiter here.
        assertEquals(listOf(true, "done", "Waiter"), listOf(stored(id)["staff_meal"], stored(id)["status"], stored(id)["staff_name"]))
    }

    @Test fun `paid parts are cancelled from the pay dialog`() = runComposeUiTest {
        val id = order("K$tag")
        // Pays 1.0 of the 3.0 in cash, so the order has a part to cancel.
        runBlocking { repo.orderPayPart(id, "cash", 1.0, null, 0.0, null, null) }
        setContent { OrderScreen(session, 1, "", id) {} }
        waitText("pay_title"); onNodeWithText("pay_title").performClick()
        waitText("pay_parts_cancel")
        onNodeWithText("pay_parts_cancel").performClick()
        // Cancelling the parts takes the order back to unpaid.
        waitFor { stored(id)["payment_status"] == "unpaid" }
    }

    @Test fun `the QR button opens the order's online pay link`() = runComposeUiTest {
        // An enabled payment-config for branch 1 is what the QR button relies on, and finally
        // removes it again.
        stub.store.add("payment-config", mapOf("branch_id" to "1", "terminal" to "E0001", "enabled" to "1"))
        try {
            val id = order("O$tag")
            setContent { OrderScreen(session, 1, "", id) {} }
            waitText("pay_title"); onNodeWithText("pay_title").performClick()
            waitText("order_pay_qr_btn")
            onNodeWithText("order_pay_qr_btn").performClick()
            waitText("pay_qr_hint")
            // Opening the QR must create a pay-link record for this order.
            waitFor { stub.records("pay-link").any { it["order_id"].toString() == id } }
        } finally {
            stub.store.all("payment-config").removeIf { it["terminal"] == "E0001" }
        }
    }

    @Test fun `the stamp question before paying takes the card scanned into its field with Enter, then the pay dialog opens`() = runComposeUiTest {
        // A loyalty card with stamp_ask makes paying ask the stamp question first. add returns the
        // record that finally removes.
        val card = stub.store.add("loyalty-card", mapOf("stamp_count" to "5", "stamp_reward" to "Kofe", "stamp_ask" to "Kartı var?"))
        try {
            stub.store.add("guest", mapOf("name" to "Nigar", "serial" to "N$tag"))
            val id = order("N$tag")
            setContent { OrderScreen(session, 1, "", id) {} }
            waitText("pay_title"); onNodeWithText("pay_title").performClick()
            waitText("stamp_ask_scan"); onNodeWithText("stamp_ask_scan").performClick()
            // The scan sheet's field must get the focus by itself, since the card is typed into
            // whatever field holds the focus.
            waitFor { onAllNodes(hasSetTextAction() and isFocused()).fetchSemanticsNodes().isNotEmpty() }   // the sheet's field has the focus
            onNode(hasSetTextAction() and isFocused()).performTextInput("N$tag")
            onNode(hasSetTextAction() and isFocused()).performKeyInput { pressKey(Key.Enter) }
            // pay_do appears only after the scanned card was taken, and the card's serial is then
            // on the order.
            waitText("pay_do")
            assertEquals("N$tag", stored(id)["serial"])
        } finally {
            stub.store.all("loyalty-card").remove(card)
        }
    }

    /**
     * The cash button in OrderDetailDialog also asks the stamp question. Skipping it goes straight
     * on to the payment.
     */
    @Test fun `the order sheet asks the stamp question before paying, and skipping it pays`() = runComposeUiTest {
        val card = stub.store.add("loyalty-card", mapOf("stamp_count" to "5", "stamp_reward" to "Kofe", "stamp_ask" to "Kartı var?"))
        try {
            val id = order("T$tag")
            val o = (runBlocking { repo.orderGet(id) } as ApiResult.Success).data
            setContent { OrderDetailDialog(o, 1, true, false, {}, {}, {}, {}) }
            waitText("payment_cash"); onNodeWithText("payment_cash").performClick()
            waitText("stamp_ask_skip"); onNodeWithText("stamp_ask_skip").performClick()
            waitFor { stored(id)["payment_status"] == "paid" }
        } finally {
            stub.store.all("loyalty-card").remove(card)
        }
    }
}
