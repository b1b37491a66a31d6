package az.noqta.desktop.staff.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.PrinterStore
import az.noqta.desktop.staff.ui.cash.CashShiftScreen
import az.noqta.stubs.BackendStub
import az.noqta.stubs.PrinterStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The staff app's tabs, each through its own screen, against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class StaffTabsTest {
    private val stub = BackendStub.shared()

    @AfterEach fun out() = runBlocking { AppState.logout() }

    private fun signIn(phone: String, password: String) = runBlocking {
        AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to phone, "password" to password)).json))
    }
    private fun ComposeUiTest.see(text: String) =
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun ComposeUiTest.click(text: String) = onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
    private fun ComposeUiTest.type(i: Int, text: String) = onAllNodes(hasSetTextAction())[i].performTextInput(text)
    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onLast() = get(fetchSemanticsNodes().size - 1)

    @Test fun `a shift opens with a float, takes cash in and out, closes with a count and prints its report`() = runComposeUiTest {
        signIn("503334455", "waiter123")
        PrinterStub(0, File("target/printer-jobs/${System.nanoTime()}")).use { printer ->
            PrinterStore.save(listOf(PrinterConfig(name = "P", address = "127.0.0.1", port = printer.port, precheck = true)))
            setContent { CashShiftScreen(1) }
            see("cash_closed_state")
            type(0, "50")
            click("cash_open")
            see("cash_expected")
            runBlocking {   // an order paid in cash while the shift is open
                val id = Api.post("panel/order-create-manual", mapOf("items" to """[{"title":"Tea","price":"12","qty":1}]""")).json.asJsonObject["id"].asInt
                Api.post("panel/order-update", mapOf("id" to id, "payment_status" to "paid", "payment_method" to "cash"))
            }
            click("cash_in"); type(0, "10"); type(1, "change"); click("save")
            see("+10.00")
            click("cash_out"); type(0, "5"); type(1, "supplies"); click("save")
            see("A manager's approval is needed")
            type(2, "2222"); click("save")
            see("−5.00")
            click("cash_close"); type(0, "60"); click("cash_close")
            see("Difference")
            val shift = stub.records("cash_shift").last()
            assertEquals(listOf(67.0, 60.0, -7.0), listOf(shift["expected"], shift["counted"], shift["diff"]))
            onNodeWithText("-7.0").assertExists()
            click("cash_rep_print")
            see("cash_rep_printed")
            assertEquals(1, printer.await(1).size)
        }
    }
}
