/*
 * Drives the finance routes' screens as a manager, against BackendStub. Each test uses its own
 * branch id, so records left in the shared stub by one test do not show in another. The login runs
 * when the class is constructed and stores the session in AppState. open() renders the route's
 * composable from financeRoutes. Data a screen needs, such as paid orders, articles and an open
 * shift, is posted through Api before the screen opens. Results are read back from the stub's
 * records filtered by branch.
 */
package az.noqta.desktop.finance

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.sections.finance.financeRoutes
import az.noqta.desktop.ui.kit.saveFileChooser
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile

/** The finance jobs, each through its route's screen against the stand-in; each test keeps to its own branch id. */
@OptIn(ExperimentalTestApi::class)
class FinanceJobsTest {
    private val stub = BackendStub.shared()
    /**
     * JUnit builds a new instance for each test by default, so each test logs in afresh; !! fails
     * construction if the login gives no identity.
     */
    private val session = runBlocking {
        AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "502223344", "password" to "manager123")).json)!!
    }.also { AppState.set(it) }

    /**
     * getValue throws if the route key is missing from financeRoutes.
     */
    private fun ComposeUiTest.open(route: String, branch: Int) = setContent { financeRoutes.getValue(route)(Ctx(session, branch, route)) }
    private fun ComposeUiTest.wait(text: String, sub: Boolean = false) =
        waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText(text, substring = sub)).fetchSemanticsNodes().isNotEmpty() }
    // A click by its semantics action, so a button scrolled out of the small test window still takes it.
    private fun ComposeUiTest.tap(text: String) { wait(text); onAllNodesWithText(text).onLast().performSemanticsAction(SemanticsActions.OnClick) }
    /**
     * Finds the editable node that has the placeholder text as a descendant, which it only is in
     * the unmerged tree.
     */
    private fun ComposeUiTest.field(placeholder: String): SemanticsNodeInteraction =
        onNode(hasSetTextAction() and hasAnyDescendant(hasText(placeholder)), useUnmergedTree = true)
    private fun ComposeUiTest.until(check: () -> Boolean) = waitUntil(timeoutMillis = 15_000, condition = check)
    /**
     * Compares as strings, so a branch_id stored as a number or as text both match.
     */
    private fun rec(res: String, branch: Int) = stub.records(res).filter { it["branch_id"].toString() == "$branch" }
    /**
     * One item at the given price, sent as a JSON string, then marked paid in cash so it counts as
     * revenue.
     */
    private fun paidOrder(branch: Int, price: String) = runBlocking {
        val id = Api.post("panel/order-create-manual", mapOf("branch_id" to branch,
            "items" to """[{"title":"Plov","price":"$price","qty":1}]""")).json.asJsonObject["id"].asInt
        Api.post("panel/order-update", mapOf("id" to id, "payment_status" to "paid", "payment_method" to "cash"))
    }

    @Test fun `the P&L of the month follows from paid orders and operations`() = runComposeUiTest {
        paidOrder(7, "40")
        runBlocking {
            val art = Api.post("panel/fin-article-save", mapOf("kind" to "expense", "name" to "Rent")).json.asJsonObject["key"].asString
            // A 15 expense on the "Rent" article, dated today and paid by bank.
            Api.post("panel/fin-op-save", mapOf("branch_id" to 7, "kind" to "expense", "article" to art, "amount" to "15", "day" to az.noqta.desktop.ui.kit.DDate.today().toString(), "method" to "bank"))
        }
        open("pnl", 7)
        wait("− Rent")
        assertTrue(onAllNodesWithText("40.00").fetchSemanticsNodes().size >= 2)   // revenue: month and total
        // 40 revenue minus the 15 expense gives 25.
        assertTrue(onAllNodesWithText("25.00").fetchSemanticsNodes().size >= 2)   // profit
    }

    @Test fun `operations - add and delete an expense, add, pause and delete a recurring one`() = runComposeUiTest {
        // Opens a cash shift on branch 3 for the cash operation to go through.
        runBlocking { Api.post("panel/cash-shift-open", mapOf("branch_id" to 3, "opening_float" to "0")) }
        open("finops", 3)
        wait("fin_a_add")
        // Creates the expense article the operations below use.
        field("fin_a_name_ph").performTextInput("Utilities")
        tap("fin_a_add"); wait("Utilities")
        tap("fin_new_op"); tap("fin_pick_article"); tap("Utilities")
        tap("fin_m_cash"); wait("fin_cash_hint")   // a cash operation goes through the open shift
        field("0.00").performTextInput("12.5")
        tap("fin_save_op")
        // The typed "12.5" is stored as a Double with the article's name copied onto the
        // operation.
        until { rec("fin-op", 3).any { it["amount"] == 12.5 && it["article_name"] == "Utilities" } }
        wait("12.50", true)
        // Clicks the last row's delete icon, then the confirmation button with the same label.
        onAllNodesWithContentDescription("fin_delete").onLast().performClick(); tap("fin_delete")
        until { rec("fin-op", 3).isEmpty() }

        wait("fin_rec_add"); tap("fin_rec_add"); tap("fin_pick_article"); tap("Utilities")
        field("0.00").performTextInput("100")
        tap("fin_rec_add")
        // A new recurring operation is stored with day 1.
        until { rec("fin-rec", 3).singleOrNull()?.get("day") == 1 }
        wait("fin_rec_pause"); tap("fin_rec_pause")
        // Pausing stores active = false, and the button turns to resume.
        until { rec("fin-rec", 3).single()["active"] == false }
        wait("fin_rec_resume")
        onAllNodesWithContentDescription("fin_delete").onLast().performClick(); tap("fin_delete")
        until { rec("fin-rec", 3).isEmpty() }
    }

    @Test fun `company details are saved and the 1C XML and XLSX files carry them and the sales`() = runComposeUiTest {
        paidOrder(8, "55")
        val dir = Files.createTempDirectory("acc").toFile()
        // The chooser returns a file in the temp dir under the name it was given.
        saveFileChooser = { File(dir, it) }
        try {
            open("acc1c", 8)
            wait("acc_company_h")
            // The first two fields are the company name and its tax number, saved as voen.
            onAllNodes(hasSetTextAction())[0].performTextInput("Dadli MMC")
            onAllNodes(hasSetTextAction())[1].performTextInput("1234567890")
            tap("ts_save")
            until { stub.records("acc-company").singleOrNull()?.get("voen") == "1234567890" }
            // Opens the period picker, whose label contains " — ", and chooses this month.
            onAllNodes(hasText(" — ", substring = true)).onFirst().performClick(); tap("mac_period_this_month")
            tap("acc_preview"); wait("acc_s_revenue")
            tap("Excel")
            // the file shows before it is written whole
            until { dir.listFiles { f -> f.name.endsWith(".xlsx") }!!.singleOrNull()?.let { runCatching { ZipFile(it).close() }.isSuccess } == true }
            // Joins the XML of every worksheet in the book, so the checks can find values on any
            // sheet.
            val book = ZipFile(dir.listFiles { f -> f.name.endsWith(".xlsx") }!!.single()).use { z ->
                z.entries().toList().filter { it.name.startsWith("xl/worksheets/") }.joinToString { String(z.getInputStream(it).readBytes()) }
            }
            // The 55 order appears as a numeric cell value; the whole book is the failure message.
            assertTrue("Dadli MMC" in book && "1234567890" in book && "<v>55.0</v>" in book, book)
            tap("XML 1C")
            // The XML is taken as complete once its trimmed text ends with ">".
            until { dir.listFiles { f -> f.name.endsWith(".xml") }!!.singleOrNull()?.readText()?.trimEnd()?.endsWith(">") == true }
            val xml = dir.listFiles { f -> f.name.endsWith(".xml") }!!.single().readText()
            assertTrue("Dadli MMC" in xml && "total=\"55.0\"" in xml, xml)
        } finally { saveFileChooser = null }
    }

    @Test fun `a shift is planned, a clock mark added and edited`() = runComposeUiTest {
        open("shifts", 1)
        wait("shift_add_btn")
        tap("shift_add_btn"); tap("shift_employee_placeholder"); tap("Waiter")
        tap("shift_add_btn")
        // Employee "2" is the Waiter, and the planned shift starts at 09:00.
        until { rec("shift", 1).any { it["employee_id"] == "2" && it["start_time"] == "09:00" } }
        wait("09:00–18:00")
        // Taps the employee picker, which shows Manager, then the Waiter option.
        tap("pr_mark_add"); tap("Manager"); tap("Waiter")
        tap("ts_save")
        until { stub.records("timeclock").any { it["employee_id"] == "2" } }
        wait("timesheet_status_in_progress")
        tap("pr_mark_edit_btn")
        // Replaces the field holding 09:00, and adds a reason for the edit.
        onNode(hasSetTextAction() and hasText("09:00")).performTextReplacement("09:40")
        field("pr_mark_reason_ph").performTextInput("bus")
        tap("ts_save")
        until { stub.records("timeclock").single()["clock_in"].toString().endsWith("09:40") }
        // The mark has no clock-out yet, so its time range ends in an ellipsis.
        wait("09:40–…")
    }

    @Test fun `payroll - a bonus goes into the draft, the period is closed and paid out`() = runComposeUiTest {
        open("payroll", 1)
        wait("pr_adjust_add")
        tap("pr_adjust_add")
        field("0.00").performTextInput("50")
        tap("ts_save")
        // The adjustment is stored with kind bonus and the Double 50.0.
        until { stub.records("pay-adjust").any { it["kind"] == "bonus" && it["amount"] == 50.0 } }
        wait("pr_close")
        // The second tap confirms closing the period.
        tap("pr_close"); tap("pr_close")
        until { stub.records("payroll-sheet").isNotEmpty() }
        val sheet = stub.records("payroll-sheet").single()
        // The closed sheet's amount to pay is the 50 bonus.
        assertEquals(50.0, (sheet["totals"] as Map<*, *>)["to_pay"])
        wait("№${sheet["id"]} ·", true); wait("pr_pay")   // the only overlapping sheet opens by itself
        tap("pr_pay")
        // The pay button inside the dialog is told apart from the screen's by its dialog ancestor.
        onNode(hasText("pr_pay") and hasAnyAncestor(isDialog())).performClick()
        // Paying records 50 as paid on the sheet's totals.
        until { ((stub.records("payroll-sheet").single()["totals"] as Map<*, *>)["paid"]) == 50.0 }
    }

    @Test fun `online-payment settings are saved`() = runComposeUiTest {
        open("payment", 1)
        wait("payment_save")
        field("E00...").performTextInput("E0012345")
        // A tagged fragment is pasted in; the saved config keeps only the value between the
        // merch_name tags.
        field("VENDOR").performTextInput("<merch_name>Dadli</merch_name>")
        tap("payment_save")
        until { stub.records("payment-config").any { it["terminal"] == "E0012345" } }
        val cfg = stub.records("payment-config").last()
        // Saving also stores enabled as "1".
        assertEquals("Dadli", cfg["merch_name"]); assertEquals("1", cfg["enabled"])
    }

    @Test fun `the fiscal section shows the saved register's status and its document log`() = runComposeUiTest {
        open("fiscal", 9)
        wait("fiscal_save")
        // Register host and port go into the first two fields.
        onAllNodes(hasSetTextAction())[0].performTextInput("127.0.0.1")
        onAllNodes(hasSetTextAction())[1].performTextInput("8080")
        tap("fiscal_save")
        wait("fiscal_tools")
        // After the save the provider label shows twice: in the picker and in the status.
        until { onAllNodesWithText("fiscal_provider_smartone").fetchSemanticsNodes().size >= 2 }   // the picker and the status
        wait("prof_fiscal_no_docs")
        tap("fiscal_test_connection")   // the relay refuses a loopback register: the document is logged as failed
        wait("fiscal_kind_info")
        // Exactly one document in the log is marked failed.
        assertEquals(1, onAllNodesWithContentDescription("failed").fetchSemanticsNodes().size)
        // The tools show the refusal, not that the run went through.
        wait("refused: 127.0.0.1 is not on the local network")
        assertEquals(0, onAllNodesWithText("fiscal_report_done").fetchSemanticsNodes().size)
    }
}
