/*
 * Tests the stats section's routes, each screen taken from statsRoutes with a Ctx for branch 1.
 * Orders are written the way the app writes them, through panel calls against BackendStub. Each
 * test then waits for the screen to show the stored figures and, for writes, polls the stub's
 * records. Because the store is shared for the whole run, each test's item titles carry their own
 * suffix, and sums are either limited to paid orders or taken from the records themselves.
 */
package az.noqta.desktop.stats

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.sections.stats.branchGet
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.sections.stats.exportHeaders
import az.noqta.desktop.sections.stats.exportRows
import az.noqta.desktop.sections.stats.kpiCols
import az.noqta.desktop.sections.stats.kpiRow
import az.noqta.desktop.sections.stats.statsRoutes
import az.noqta.desktop.ui.kit.csv
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The stats section's jobs, through the route's screen, against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class StatsJobsTest {
    /**
     * One store for the whole run; records written by other tests remain and are counted by the
     * reports.
     */
    private val stub = BackendStub.shared()
    /**
     * Set by signIn before each test and passed to every route screen.
     */
    private lateinit var ctx: Ctx

    @BeforeEach fun signIn() = runBlocking {
        AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "502223344", "password" to "manager123")).json))
        // The signed-in manager's session, branch 1 and its display name make up the context the
        // route screens get.
        ctx = Ctx(AppState.session!!, 1, "Mərkəz")
    }

    @AfterEach fun out() = runBlocking { AppState.logout() }

    /** An order of [qty] × [title] at [price], paid (with a [tip]) or voided, as the app stores it. */
    private fun order(title: String, price: Int, qty: Int, pay: String? = "cash", tip: Int = 0, void: Boolean = false, discount: Int = 0) = runBlocking {
        // The cast throws unless the create call returned Ok; the new order's id is read as a
        // string.
        val id = obj((Api.post("panel/order-create-manual", mapOf("branch_id" to 1, "phone" to "+994551234567",
            "items" to """[{"title":"$title","price":"$price","qty":$qty}]""")) as az.noqta.desktop.core.ApiResult.Ok).result).s("id")
        // A voided order gets the reason guest_left. A paid one takes the method, tip and
        // discount; with pay null the order stays unpaid.
        if (void) Api.post("panel/order-void", mapOf("id" to id, "reason" to "guest_left"))
        else if (pay != null) Api.post("panel/order-payment-update", mapOf("id" to id, "payment_status" to "paid", "payment_method" to pay, "tip" to tip, "discount" to discount))
        id
    }

    /**
     * getValue throws for a route name that statsRoutes lacks.
     */
    private fun ComposeUiTest.show(route: String) = setContent { statsRoutes.getValue(route)(ctx) }
    private fun ComposeUiTest.waitText(t: String) =
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /** Presses [node] until [t] shows: a press can land where the node was before the page's other load moved it. */
    private fun ComposeUiTest.pressFor(t: String, node: () -> SemanticsNodeInteraction) = repeat(3) {
        // At most three presses, each one only while t is still missing. A timeout inside waitText
        // is swallowed, so the caller's next wait decides whether the test fails.
        if (onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isEmpty()) {
            node().performScrollTo().performClick()
            runCatching { waitText(t) }
        }
    }

    @Test fun `the sales report sums the period's stored orders and a period without orders shows the empty table`() = runComposeUiTest {
        order("Plov-sales", 10, 2); order("Plov-sales", 10, 1); order("Plov-sales", 10, 5, pay = null)
        show("salesrep")
        waitText("Plov-sales")
        // 2 × 10 + 1 × 10 = 30 from the two paid orders; the five left unpaid add nothing.
        waitText(moneyAzn(30.0))   // the two paid orders; the unpaid one is left out
        // The last node containing " — " is the period range label; pressing it opens the period
        // choices.
        onAllNodesWithText(" — ", substring = true).onLast().performClick()
        onNodeWithText("mac_period_last_month").performClick()
        waitText("no_data")
        assertTrue(onAllNodesWithText("Plov-sales").fetchSemanticsNodes().isEmpty())
    }

    @Test fun `kitchen, ABC-XYZ, staff KPI, analytics and overview show the stored orders`() = runComposeUiTest {
        order("Lavash-all", 4, 3)
        val route = androidx.compose.runtime.mutableStateOf("kitchenrep")
        // Keying on the route rebuilds each screen from scratch when route.value changes, instead
        // of keeping the previous route's state.
        setContent { androidx.compose.runtime.key(route.value) { statsRoutes.getValue(route.value)(ctx) } }
        // The staff KPI route shows the employee "Manager", the name stored on orders created in
        // this session.
        for ((r, text) in listOf("kitchenrep" to "Lavash-all", "abcxyz" to "Lavash-all", "staffkpi" to "Manager",
            "analytics" to "Lavash-all", "overview" to "Lavash-all")) {
            route.value = r
            waitText(text)
        }
    }

    @Test fun `the cancels report lists a voided order's lines, a cancelled line and their reasons`() = runComposeUiTest {
        order("Dolma-void", 7, 3, void = true)
        val open = order("Kebab-cut", 5, 3, pay = null)
        runBlocking {
            // Cancels 2 of the 3 Kebab-cut lines with the reason wrong_item on an order left open.
            StaffNet.repository.orderCancelItem(open, "Kebab-cut", "", 2, "wrong_item", "", true, null)
            // a write-off of stock, as the stock screen sends it
            Api.post("panel/ingredient-create", mapOf("name" to "Flour-wo", "unit" to "kg", "cost_per_unit" to "2"))
            // The last ingredient record is the Flour-wo created just above, written down by 1.5
            // with the reason spoilage.
            Api.post("panel/stock-adjust", mapOf("branch_id" to 1, "ingredient_id" to stub.records("ingredient").last()["id"], "qty_delta" to "-1.5", "reason" to "spoilage"))
        }
        show("cancels")
        waitText("Dolma-void")
        // The voided order's lines: 3 × 7 = 21.
        waitText(moneyAzn(21.0))
        waitText("guest_left")
        waitText("Kebab-cut")
        waitText("wrong_item")
        waitText("Flour-wo")   // the write-offs come by their own request
        // the cancelled lines' table and the write-offs' table are drawn, not only composed
        listOf("Dolma-void", "Kebab-cut", "techcard_ingredient", "Flour-wo").forEach { onNodeWithText(it).performScrollTo().assertIsDisplayed() }
    }

    @Test fun `the staff KPI export writes each employee's bills and revenue from the stored orders`() {
        order("Kebab-kpi", 12, 2)
        // The KPI rows are fetched with branchGet alone, with no screen composed, and rows throws
        // unless the call returned Ok.
        val rows = runBlocking { os(obj((branchGet(ctx, "panel/staff-kpi") as az.noqta.desktop.core.ApiResult.Ok).result), "rows") }
        // Headers and rows are built from the same kpiCols() list, so their columns line up.
        val lines = csv(exportHeaders(kpiCols()), exportRows(kpiCols(), rows.map { kpiRow(it) })).lines()
        // The expected values cover every paid order by Manager in the shared store, not only the
        // one made here.
        val paid = stub.records("order").filter { it["employee_name"] == "Manager" && it["payment_status"] == "paid" }
        // Only the first three header cells are compared, split on the semicolon separator.
        assertEquals("\uFEFFtimesheet_col_employee;pr_c_hours;kpi_shifts", lines[0].split(';').take(3).joinToString(";"))
        val manager = lines.first { it.startsWith("Manager;") }.split(';')
        // Column 4 holds the number of paid bills, and column 5 their revenue formatted with
        // moneyAzn.
        assertEquals(paid.size.toString(), manager[4])
        assertEquals(moneyAzn(paid.sumOf { it["total"] as Double }), manager[5])
    }

    @Test fun `tip pool weights are saved and a tip balance is paid out`() = runComposeUiTest {
        order("Tea-tips", 5, 1, pay = "card", tip = 6)
        show("tips")
        waitText("tp_weights")
        // Presses tp_weights until tp_save shows, so the weights are open for editing.
        pressFor("tp_save") { onNodeWithText("tp_weights") }
        waitText("tp_save")
        // The first editable field gets the weight 2, which is stored as 2.0.
        onAllNodes(hasSetTextAction())[0].performTextInput("2")
        onNodeWithText("tp_save").performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("employee").any { it["tip_weight"] == 2.0 } }
        // The payout count is taken before paying, so exactly one new payout is expected.
        val before = stub.records("tip-payout").size
        waitText("Ödə")
        // Presses the first "Ödə" button until the payment choice showing tp_pay_salary opens,
        // then the cash option is taken.
        pressFor("tp_pay_salary") { onAllNodesWithText("Ödə")[0] }
        waitText("tp_pay_salary")
        onAllNodesWithText("tp_pay_cash").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("tip-payout").size == before + 1 }
        val p = stub.records("tip-payout").last()
        assertEquals("cash", p["method"])
        // The paid-out amount must be positive, coming from the card tips stored so far.
        assertTrue((p["amount"] as Double) > 0)
    }

    @Test fun `the receipts archive lists a stored order and opens its lines`() = runComposeUiTest {
        val id = order("Qutab-arch", 3, 2)
        show("orders-all")
        // Each archive row starts with "#", the order id and " ·".
        waitText("#$id ·")
        onNodeWithText("#$id ·", substring = true).performClick()
        waitText("2 × Qutab-arch")
    }

    @Test fun `the discounts report sums the month's stored discounts`() = runComposeUiTest {
        order("Kofe-disc", 10, 1, discount = 3)
        // The first seven characters of today's date text serve as a prefix matched against each
        // order's created.
        val month = az.noqta.desktop.ui.kit.DDate.today().toString().take(7)
        val sum = stub.records("order").filter { it["branch_id"].toString() == "1" && it["payment_status"] == "paid" &&
            it["created"].toString().startsWith(month) }.sumOf { it["discount"]?.toString()?.toDoubleOrNull() ?: 0.0 }
        show("discounts")
        waitText(moneyAzn(sum))
        waitText("dr_k_bill")
    }

    @Test fun `a review is deleted and public reviews are switched on`() = runComposeUiTest {
        runBlocking {
            Api.post("panel/subdomain-create", mapOf("name" to "cafe", "status" to "1", "reviews_enabled" to 0))
            Api.post("panel/review-create", mapOf("name" to "Aysel", "text" to "Too salty", "created" to "2026-01-02 10:00:00"))
        }
        show("reviews")
        waitText("Too salty")
        onAllNodesWithText("review_delete_btn")[0].performClick()
        // A second press goes to the last "review_delete_btn" node once more than one shows; the
        // review must then be gone from the store.
        onAllNodesWithText("review_delete_btn").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("review").none { it["text"] == "Too salty" } }
        // Waits for the subdomain's host name before the toggle is used.
        waitText("cafe.sites.example")
        // The reviews switch is the only toggleable node on the screen.
        onNode(isToggleable()).performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("subdomain").last()["reviews_enabled"] == 1 }
    }

    @Test fun `a card tip shows in the tip pool on its day`() = runComposeUiTest {
        order("Tea-day", 5, 1, pay = "card", tip = 2)
        show("tips")
        waitText("tp_by_day")
        // The day row's label is today's date as DDate.show prints it, followed by " · tp_pool".
        val day = "${az.noqta.desktop.ui.kit.DDate.show(az.noqta.desktop.ui.kit.DDate.today())} · tp_pool"
        pressFor(day) { onNodeWithText("tp_by_day") }
        waitText(day)
    }
}
