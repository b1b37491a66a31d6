/*
 * Drives the staff app's hall and order screens through Compose UI tests against a shared back-end
 * stub, then checks what the stub stored or what a printer stub received. Each test makes its own
 * tables and orders, named with a letter plus a per-instance tag, so the records of different
 * tests and runs on the shared stub stay apart. Screens are driven by clicking texts that are
 * mostly resource keys such as "waiter_send", and the tests wait for stub records to change before
 * asserting. The printer tests point a saved printer config at a local printer stub and clear it
 * in finally, so the config does not outlive the test.
 */
package az.noqta.desktop.staff.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.Session
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.staff.ui.display.CustomerDisplay
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.remote.OrderDto
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.PrinterStore
import az.noqta.desktop.staff.ui.hall.HallScreen
import az.noqta.desktop.staff.ui.order.OrderDetailDialog
import az.noqta.desktop.staff.ui.order.OrderScreen
import az.noqta.stubs.BackendStub
import az.noqta.stubs.PrinterStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The staff app's hall and order screens, each job run against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class HallOrderScreensTest {
    /**
     * The stub is shared, so its stores also hold other tests' records; lookups therefore go by
     * tagged names or take the last matching record.
     */
    private val stub = BackendStub.shared()
    private val session: Session = waiterSession()
    private val repo = StaffNet.repository
    /**
     * The last five digits of nanoTime: for 123456789012 this gives "89012", so a table is named
     * "A89012".
     */
    private val tag = System.nanoTime().toString().takeLast(5)

    init {
        // JUnit creates one instance per test, so the menu is seeded only while no "Pizza" item
        // exists; later instances reuse it.
        if (stub.records("menu").none { it["title_az"] == "Pizza" }) {
            // A multi-select group allowing up to 3 picks, with one option, "Pendir", at 1.5.
            // Pizza links to it by id through modgroup_ids.
            val g = stub.store.add("modgroup", mapOf("name_az" to "Əlavə", "mode" to "multi", "max_sel" to 3,
                "options" to listOf(mapOf("k" to 1, "name_az" to "Pendir", "price" to 1.5))))
            stub.store.add("menu", names("Çay") + mapOf("price" to "2"))
            // Sizes at 8.0 and 12.0; the order test picks "Böyük" and "Pendir", which makes 12.0 +
            // 1.5 = 13.5.
            stub.store.add("menu", names("Pizza") + mapOf("price" to "8", "modgroup_ids" to listOf(g["id"]),
                "sizes" to listOf(mapOf("k" to 1, "name_az" to "Kiçik", "price" to 8.0), mapOf("k" to 2, "name_az" to "Böyük", "price" to 12.0))))
        }
    }

    /**
     * Creates a table in branch 1 through the real Api; runBlocking bridges to the suspend call
     * from plain test code.
     */
    private fun table(name: String) = runBlocking { Api.post("panel/table-create", mapOf("branch_id" to 1, "name" to name)) }
    /**
     * Opens an order of qty teas on the named table and returns its id.
     */
    private fun order(table: String, qty: Int = 2): String = tableOrder(table, "Çay", qty)

    @Test fun `the hall shows the tables and the open orders`() = runComposeUiTest {
        table("A$tag"); order("B$tag")
        setContent { HallScreen(session, 1) }
        waitText("A$tag")
        waitText("B$tag")
        // The open orders list scrolls; other tests' orders may stand before this one.
        onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText("B$tag"))
        waitFor { onAllNodesWithText("B$tag").fetchSemanticsNodes().size == 2 } // its table and its order card
    }

    @Test fun `a table opens a new order with a plain item and a sized item with a modifier`() = runComposeUiTest {
        table("C$tag")
        setContent { HallScreen(session, 1) }
        waitText("C$tag")
        onNodeWithText("C$tag").performClick()
        waitText("Pizza")
        onNodeWithText("Çay").performClick()
        onNodeWithText("Pizza").performClick()
        waitText("Böyük", substring = true)
        onNodeWithText("Böyük", substring = true).performClick()
        onNodeWithText("Pendir", substring = true).performClick()
        // "mod_add" confirms the pizza with the chosen size and modifier.
        onNodeWithText("mod_add", substring = true).performClick()
        onNodeWithText("waiter_send").performClick()
        waitFor { stub.records("order").any { it["name"] == "C$tag" } }
        @Suppress("UNCHECKED_CAST") val items = stub.records("order").single { it["name"] == "C$tag" }["items"] as List<Map<String, Any?>>
        // Prices are per unit: tea stays at 2.0 for its 2 units, and the pizza carries its size
        // and modifier price.
        assertEquals(listOf("Çay" to 2.0, "Pizza" to 13.5), items.map { it["title"] to it["price"] })
        // The line's note joins the chosen size and modifier names.
        assertEquals("Böyük, Pendir", items[1]["note"])
    }

    @Test fun `a new line's count is changed and a sent line is cancelled in part with a reason`() = runComposeUiTest {
        val id = order("D$tag", qty = 1)
        runBlocking { repo.orderDiscount(id, "pct", "10", "", "2222") }   // a manager's 10% stays on as the lines change
        setContent { OrderScreen(session, 1, "D$tag", id) {} }
        waitText("1 × Çay")
        // The guest's screen shows the discounted total, as the check does.
        waitUntil(timeoutMillis = 5_000) { CustomerDisplay.order?.total == 1.8 }
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText("Çay").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Çay").performClick()
        // Clicking tea adds a new line of 1; two pluses and one minus bring it to 2, and with the
        // sent line of 1 the order shows "3 × Çay".
        repeat(2) { onNodeWithContentDescription("qty_plus").performClick() }
        onNodeWithContentDescription("qty_minus").performClick()
        onNodeWithText("waiter_send").performClick()
        waitText("3 × Çay")
        // The cancel dialog starts at the line's 3; one minus cancels 2, which leaves "1 × Çay"
        // and matches the asserted qty of 2.
        onNodeWithContentDescription("cancel_line_title").performClick()
        onNodeWithContentDescription("qty_minus").performClick()
        onNodeWithText("cancel_reason_quality").performClick()
        onNodeWithText("cancel_do").performClick()
        waitText("1 × Çay")
        // Takes the last cancel record for this order, since other orders' cancels share the
        // store.
        val cancel = stub.records("order_cancel").last { it["order_id"].toString() == id }
        assertEquals(listOf(2, "quality"), listOf(cancel["qty"], cancel["reason_key"]))
        // The pay dialog offers what the changed order comes to, and that pays it.
        onNodeWithText("pay_title").performClick()
        // Submitting without changes pays the default amount, which is the whole remaining total.
        onNodeWithText("pay_do").performClick()
        waitFor { stored(id)["payment_status"] == "paid" }
        // One tea at 2.0 less the 10% discount gives 1.8.
        assertEquals(1.8, stored(id)["total"])
    }

    @Test fun `orders are paid in cash with change, by card, and in parts`() = runComposeUiTest {
        val ids = listOf(order("E$tag"), order("F$tag"), order("G$tag"))
        // target is Compose state. Changing it recomposes, and key(target) drops the previous
        // screen's state, so the next order loads afresh.
        var target by androidx.compose.runtime.mutableStateOf(ids[0])
        // Counts onClose calls; each full payment closes the screen once.
        var closed = 0
        setContent { androidx.compose.runtime.key(target) { OrderScreen(session, 1, "", target) { closed++ } } }
        fun pay(vararg steps: () -> Unit) {
            waitText("pay_title"); onNodeWithText("pay_title").performClick()
            steps.forEach { it() }
            onNodeWithText("pay_do").performClick()
        }
        // Two teas come to 4.0; tendering 10 in cash leaves the change of 6.0 asserted below.
        pay({ onNodeWithText("10").performClick() })
        waitFor { closed == 1 }
        assertEquals(listOf("paid", "cash", "done", 6.0), stored(ids[0]).let { o -> listOf(o["payment_status"], o["payment_method"], o["status"], (o["pay_parts"] as List<*>).filterIsInstance<Map<*, *>>()[0]["change"]) })

        target = ids[1]
        pay({ onNodeWithText("payment_card").performClick() })
        waitFor { closed == 2 }
        assertEquals("card", stored(ids[1])["payment_method"])

        target = ids[2]
        // Replacing the prefilled 4.00 with 1.50 pays only part, so the order becomes "partial".
        pay({ onNode(hasSetTextAction() and hasText("4.00")).performTextReplacement("1.50") })
        waitFor { stored(ids[2])["payment_status"] == "partial" }
        // The dialog stays open for the remaining 2.50, which is paid by card; two parts with
        // different methods are stored as "mixed".
        onNodeWithText("payment_card").performClick()
        onNodeWithText("pay_do").performClick()
        waitFor { closed == 3 }
        assertEquals(listOf("paid", "mixed", 2), stored(ids[2]).let { listOf(it["payment_status"], it["payment_method"], (it["pay_parts"] as List<*>).size) })
    }

    @Test fun `the precheck and the receipt reach the printer`() = runComposeUiTest {
        // The stub is asked for port 0, and the config then uses printer.port as the stub reports
        // it.
        PrinterStub(0, File("target/printer-jobs/$tag")).use { printer ->
            PrinterStore.save(listOf(PrinterConfig(name = "P", address = "127.0.0.1", port = printer.port, precheck = true)))
            try {
                val id = order("H$tag")
                // Switches the content from the order screen to the detail dialog once the paid
                // order has been fetched.
                var paid by androidx.compose.runtime.mutableStateOf<OrderDto?>(null)
                setContent {
                    val o = paid
                    if (o == null) OrderScreen(session, 1, "H$tag", id) {}
                    else OrderDetailDialog(o, 1, true, false, {}, {}, {}, {})
                }
                waitText("precheck_print")
                onNodeWithText("precheck_print").performClick()
                // Waits for the one precheck job.
                assertEquals(1, printer.await(1).size)
                // Pays the 4.0 for two teas directly through the repository, not through the UI.
                runBlocking { repo.orderPayPart(id, "cash", 4.0, null) }
                paid = (runBlocking { repo.orderGet(id) } as ApiResult.Success).data
                waitText("rc_title")
                onNodeWithText("rc_title").performClick()
                onNodeWithText("rc_print").performClick()
                waitText("rc_printed")
                // The count is cumulative: the precheck plus the receipt make 2 jobs.
                assertEquals(2, printer.await(2).size)
            } finally {
                PrinterStore.save(emptyList())
            }
        }
    }

    @Test fun `an opened takeaway order's precheck prints the copies of its own type`() = runComposeUiTest {
        PrinterStub(0, File("target/printer-jobs/T$tag")).use { printer ->
            PrinterStore.save(listOf(PrinterConfig(name = "P", address = "127.0.0.1", port = printer.port, precheck = true)))
            // Two copies for takeaway orders in branch 1; the config is removed in finally so that
            // it stays within this test.
            val cfg = stub.store.add("ordertype-config", mapOf("branch_id" to "1", "types" to mapOf("takeaway" to mapOf("copies" to 2))))
            try {
                val menuId = (runBlocking { repo.menuList("1") } as ApiResult.Success).data.first { it.title_az == "Çay" }.id
                // The items go as a JSON text with the menu id; the empty table name and the
                // "takeaway" type make it a takeaway order.
                val id = (runBlocking { repo.orderCreateManual("1", "", null, null, """[{"id":"$menuId","qty":1}]""", "takeaway") } as ApiResult.Success).data.id
                setContent { OrderScreen(session, 1, "", id) {} }
                waitText("1 × Çay")
                // The type's settings are asked for once the order has loaded and shown its type.
                Thread.sleep(1_500); waitForIdle()
                onNodeWithText("precheck_print").performClick()
                // Two copies arrive as two separate jobs.
                assertEquals(2, printer.await(2).size)
            } finally {
                PrinterStore.save(emptyList())
                stub.store.all("ordertype-config").remove(cfg)
            }
        }
    }

    @Test fun `an order moves to another table`() = runComposeUiTest {
        val id = order("I$tag"); table("J$tag")
        var closed = false
        setContent { OrderScreen(session, 1, "I$tag", id) { closed = true } }
        waitText("change_table_title")
        onNodeWithText("change_table_title").performClick()
        waitText("J$tag")
        onNodeWithText("J$tag").performClick()
        waitFor { closed }
        // Moving an order rewrites its stored name to the new table's name.
        assertEquals("J$tag", stored(id)["name"])
    }

    @Test fun `an order is voided with its reason`() = runComposeUiTest {
        val id = order("K$tag")
        var closed = false
        setContent { OrderScreen(session, 1, "K$tag", id) { closed = true } }
        waitText("order_void_title")
        onNodeWithText("order_void_title").performClick()
        onNodeWithText("cancel_reason_void_guest_left").performClick()
        // Once the dialog is open, more than one node reads "order_void_title"; the last one is
        // clicked to confirm.
        onAllNodesWithText("order_void_title").apply { get(fetchSemanticsNodes().size - 1).performClick() }
        waitFor { closed }
        // A void is stored as payment_status "void", and the reason is kept as the key's tail
        // "guest_left".
        assertEquals(listOf("void", "guest_left"), stored(id).let { listOf(it["payment_status"], it["void_reason"]) })
    }
}
