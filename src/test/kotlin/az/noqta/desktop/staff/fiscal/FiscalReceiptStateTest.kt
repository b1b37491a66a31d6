/*
 * Checks what the UI shows from fiscal documents made through FiscalCoordinator and the register
 * that FiscalRelayTest sets up. It covers a receipt's issued and refunded states, the banner for a
 * shift left open too long, a receipt from paying on the order screen in selective mode, and a
 * receipt made by the automatic loop for an order paid online. Orders go straight into the
 * BackendStub's store as paid branch-1 orders. FiscalCoordinator is then run directly or through
 * the UI, and each test waits on visible text or on FiscalCoordinator.states.
 */
package az.noqta.desktop.staff.fiscal

import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.tr
import az.noqta.desktop.sections.pos.FiscalReceiptBlock
import az.noqta.desktop.sections.pos.Order
import az.noqta.desktop.staff.ui.names
import az.noqta.desktop.staff.ui.order.OrderScreen
import az.noqta.desktop.staff.ui.tableOrder
import az.noqta.desktop.staff.ui.waitText
import az.noqta.desktop.staff.ui.waiterSession
import az.noqta.desktop.ui.kit.FiscalShiftAlerts
import az.noqta.desktop.ui.kit.FiscalShiftBanner
import az.noqta.desktop.ui.kit.FiscalShiftPoller
import az.noqta.stubs.AT
import az.noqta.stubs.BAKU
import az.noqta.stubs.BackendStub
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import java.time.LocalDateTime
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** What the programs show of an order's receipt, a branch's online orders and its shift, from the register stand-in's documents. */
@OptIn(ExperimentalTestApi::class)
class FiscalReceiptStateTest {
    companion object {
        private val backend = BackendStub.shared()

        // Branch 1's register stand-in, as the relay's test sets it up.
        @JvmStatic @BeforeAll fun up() = FiscalRelayTest.up()
        /**
         * Closes the register once the whole class has run.
         */
        @JvmStatic @AfterAll fun down() = FiscalRelayTest.down()
    }

    /**
     * Extra fields are added after the defaults, so they override them. The new order's id is
     * returned as text.
     */
    private fun order(total: Double, vararg f: Pair<String, Any?>) =
        backend.store.add("order", mapOf("branch_id" to "1", "total" to total, "payment_status" to "paid") + f)["id"].toString()

    @Test
    fun aReceiptIssuedBeforeARestartShowsIssuedWithItsNumberThenRefunded() = runComposeUiTest {
        val id = order(8.0)
        // Issued by an earlier run of the program: this one holds no state of it.
        val sale = (runBlocking { FiscalCoordinator.run("sale", 1, id) } as RunResult.Done).outcome.doc_number!!
        // Bumping shown changes the key, so FiscalReceiptBlock is recreated and loads the order's
        // state afresh.
        val shown = mutableStateOf(0)
        val o = Order.of(JsonParser.parseString("""{"id":"$id","payment_status":"paid","total":8}""").asJsonObject)
        // canRefund is false, so the block only displays status.
        setContent { key(shown.value) { FiscalReceiptBlock(o, 1, canRefund = false, onRefund = {}) } }
        // The expected text is fiscal_receipt_issued translated, with the sale's document number
        // filled in.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(tr("fiscal_receipt_issued", sale)).fetchSemanticsNodes().isNotEmpty() }
        // The refund runs outside the UI, and the block only sees it after the key bump.
        val refund = (runBlocking { FiscalCoordinator.run("refund", 1, id) } as RunResult.Done).outcome.doc_number!!
        shown.value++
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(tr("fiscal_refunded", refund)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun aShiftTheRelayOpened25HoursAgoShowsTheOverBannerUntilItsZReport() = runComposeUiTest {
        // A sale on branch 1 leaves a fiscal_shift record whose age can be changed.
        runBlocking { FiscalCoordinator.run("sale", 1, order(2.0)) }
        // The newest shift's opening time is set 25 hours back in Baku time, written in the AT
        // format.
        backend.store.all("fiscal_shift").last()["opened_at"] = LocalDateTime.now(BAKU).minusHours(25).format(AT)
        setContent { FiscalShiftPoller(Api.token); FiscalShiftBanner(null) }
        // The banner text is matched as a substring of desk_fshift_over filled with 25.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(tr("desk_fshift_over", 25), substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Closing the shift, then polling the alerts directly, should leave the list empty.
        runBlocking { FiscalCoordinator.run("close_shift", 1); FiscalShiftAlerts.poll() }
        assertEquals(emptyList<Any>(), FiscalShiftAlerts.alerts)
    }

    @Test
    fun anOrderPaidOnTheOrderScreenWithTheReceiptTickedGetsItInSelectiveMode() = runComposeUiTest {
        // The Kompot item is added at price 3 only when none exists yet, because the store is
        // shared.
        if (backend.records("menu").none { it["title_az"] == "Kompot" }) backend.store.add("menu", names("Kompot") + mapOf("price" to "3", "in_stock" to 1))
        val session = waiterSession()
        // The table name is made unique from the clock, and the order holds one Kompot.
        val id = tableOrder("F${System.nanoTime().toString().takeLast(5)}", "Kompot", 1)
        // Selective mode applies to this test only and is set back to the default in finally. In
        // this mode the receipt is asked for by ticking fiscal_print_receipt in the pay dialog.
        FiscalRelayTest.configure("selective")
        try {
            setContent { OrderScreen(session, 1, "", id) {} }
            waitText("pay_title"); onNodeWithText("pay_title").performClick()
            waitText("fiscal_print_receipt"); onNodeWithText("fiscal_print_receipt").performClick()
            onNodeWithText("pay_do").performClick()
            // Success is read from FiscalCoordinator.states for the order, not from the screen.
            waitUntil(timeoutMillis = 20_000) { FiscalCoordinator.states.value[id] is FiscalUiState.Ok }
        } finally { FiscalRelayTest.configure() }
    }

    @Test
    fun anOrderPaidOnlineGetsItsReceiptFromTheLoop() {
        val id = order(6.5, "payment_provider" to "azericard")
        // autoFiscalOnline is a global switch. It is reset in finally so later tests don't get
        // receipts for online orders.
        FiscalCoordinator.autoFiscalOnline = true
        try {
            FiscalCoordinator.configureAuto(1)
            // configureAuto for branch 1, then start, runs the loop that is expected to pick up
            // the online order.
            FiscalCoordinator.start()
            val end = System.currentTimeMillis() + 20_000
            // Polls every 100 ms, and check throws no receipt after 20 seconds.
            while (FiscalCoordinator.states.value[id] !is FiscalUiState.Ok) { check(System.currentTimeMillis() < end) { "no receipt" }; Thread.sleep(100) }
        } finally { FiscalCoordinator.autoFiscalOnline = false }
    }
}
