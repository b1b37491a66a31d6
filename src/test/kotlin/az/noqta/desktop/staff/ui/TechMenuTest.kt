/*
 * Tests the tech menu and its sub-screens: the tech PIN gate, LAN printers, fiscal settings, the
 * hub host and hub connect, and the cash drawer. The tests run against BackendStub, PrinterStub
 * and FiscalRegisterStub. A printer or register is opened around runComposeUiTest so it outlives
 * the UI test, and the tests check what actually reached it. HubHost runs outside composition, so
 * it is stopped after every test along with the logout.
 */
package az.noqta.desktop.staff.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.Prefs
import az.noqta.desktop.staff.hub.HubLocator
import az.noqta.desktop.staff.hub.server.HubHost
import az.noqta.desktop.staff.printing.CashDrawer
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.PrinterStore
import az.noqta.desktop.staff.ui.fiscal.FiscalScreen
import az.noqta.desktop.staff.ui.hub.HubScreen
import az.noqta.desktop.staff.ui.tech.DeviceSettingsScreen
import az.noqta.desktop.staff.ui.tech.HubConnectScreen
import az.noqta.desktop.staff.ui.tech.PrintersScreen
import az.noqta.desktop.staff.ui.tech.TechMenuScreen
import az.noqta.stubs.BackendStub
import az.noqta.stubs.FiscalRegisterStub
import az.noqta.stubs.PrinterStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The tech menu and its sub-screens against the back-end, printer and register stand-ins. */
@OptIn(ExperimentalTestApi::class)
class TechMenuTest {
    private val stub = BackendStub.shared()

    /**
     * HubHost keeps running after the composition ends, so it is stopped before logging out;
     * otherwise the next hub test would find it already up.
     */
    @AfterEach fun out() = runBlocking { HubHost.stop(); AppState.logout() }

    /**
     * Returns the session so that tests can pass it to a screen or copy it with a branch chosen.
     */
    private fun signIn(phone: String, password: String) = runBlocking {
        AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to phone, "password" to password)).json))
        AppState.session!!
    }
    /**
     * ms lets the fiscal and hub checks wait longer than the default eight seconds.
     */
    private fun ComposeUiTest.see(text: String, ms: Long = 8_000) =
        waitUntil(timeoutMillis = ms) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun SemanticsNodeInteractionCollection.last() = get(fetchSemanticsNodes().size - 1)
    private fun ComposeUiTest.click(text: String) = onAllNodes(hasText(text) and hasClickAction()).last().performClick()
    /**
     * Clears the field before typing so the text replaces a prefilled value, such as a saved port,
     * instead of being appended to it.
     */
    private fun ComposeUiTest.type(i: Int, text: String) = onAllNodes(hasSetTextAction())[i].apply { performTextClearance(); performTextInput(text) }
    /**
     * The printer is created with port 0, and tests read the port it reports. Jobs go to a folder
     * of their own, and the printer is closed when the block returns.
     */
    private fun printer(block: (PrinterStub) -> Unit) = PrinterStub(0, File("target/printer-jobs/${System.nanoTime()}")).use(block)

    @Test fun `the tech menu opens with the branch's tech PIN and refuses a wrong one`() = runComposeUiTest {
        val waiter = signIn("503334455", "waiter123")
        // The branch's tech PIN is set to 4321 through the panel before the screen asks for it.
        runBlocking { Api.post("panel/tech-pin-save", mapOf("branch_id" to 1, "pin" to "4321")) }
        setContent { TechMenuScreen(waiter, 1) }
        see("tech_pin_prompt")
        type(0, "1111"); click("OK")
        see("err_pin_invalid")
        type(0, "4321"); click("OK")
        // tech_printers shows only once the menu is past the PIN prompt.
        see("tech_printers")
    }

    @Test fun `a LAN printer is added and its test page arrives`() = printer { p -> runComposeUiTest {
        signIn("503334455", "waiter123")
        // Starting from an empty store lets single() below find only the printer added here.
        PrinterStore.save(emptyList())
        setContent { PrintersScreen(1) {} }
        click("printer_add")
        // Fields 1 and 2 take the address and port; field 0 is left as the form shows it.
        type(1, "127.0.0.1"); type(2, "${p.port}")
        click("printer_save")
        // Polls until the saved list holds exactly one printer.
        waitUntil { PrinterStore.load().size == 1 }
        assertEquals("127.0.0.1" to p.port, PrinterStore.load().single().let { it.address to it.port })
        click("printer_test")
        // The test page must arrive as exactly one job.
        assertEquals(1, p.await(1).size)
    } }

    @Test fun `the fiscal settings are saved and a test operation reaches the register`() {
        // The script's exit code is awaited. check throws with this message unless it is zero, so
        // the register stub is never started without its network.
        val rc = ProcessBuilder("bash", "stubs/netns-up.sh").inheritIO().start().waitFor()
        check(rc == 0) { "stubs/netns-up.sh failed ($rc): the test register needs its network namespace" }
        FiscalRegisterStub("10.213.0.1").use { register -> runComposeUiTest {
            signIn("502223344", "manager123")
            setContent { FiscalScreen(1) {} }
            see("fiscal_save")
            type(0, "10.213.0.1"); type(1, "${register.port}")
            click("fiscal_save")
            see("fiscal_test_connection", 10_000)
            // Requests are counted from here, so only those caused by the test operation count.
            val before = register.requests.size
            click("fiscal_test_connection")
            // The result line starts with "OK" and two spaces before the label; the wait allows up
            // to thirty seconds.
            see("OK  fiscal_test_connection", 30_000)
            assertTrue(register.requests.size > before)
        } }
    }

    @Test fun `this PC is turned into the hub, shows its addresses, and is turned off`() = runComposeUiTest {
        // The session is copied with selectedBranchId 1 so the hub runs for that branch.
        val owner = signIn("501112233", "owner123").copy(selectedBranchId = 1)
        setContent { HubScreen(owner, 1) {} }
        click("desk_hub_start")
        see("hub_status_running")
        assertTrue(HubHost.state.value.running)
        // Which text is expected depends on whether this machine reports any LAN addresses.
        see(if (HubHost.lanAddresses().isEmpty()) "desk_hub_no_lan" else "desk_hub_addresses")
        click("desk_hub_stop")
        see("desk_hub_start")
        assertTrue(!HubHost.state.value.running)
    }

    @Test fun `a hub is connected to by its address`() = runComposeUiTest {
        val owner = signIn("501112233", "owner123").copy(selectedBranchId = 1)
        // The host is started directly, without the hub screen, and start must report true.
        assertTrue(HubHost.start(owner, 1))
        setContent { HubConnectScreen(1) {} }
        type(0, "127.0.0.1")
        click("hub_connect_check")
        see("hub_connect_ok", 10_000)
        // A successful check saves the typed address with port 8765 under hub_manual.
        assertEquals("127.0.0.1:8765", Prefs.str("hub_manual"))
        // Clears the manual address again so later tests do not reach this hub.
        HubLocator.setManualAddress(null)
    }

    @Test fun `the cash drawer is opened by hand through the receipt printer`() = printer { p -> runComposeUiTest {
        signIn("503334455", "waiter123")
        PrinterStore.save(listOf(PrinterConfig(name = "P", address = "127.0.0.1", port = p.port, precheck = true)))
        setContent { DeviceSettingsScreen(1) {} }
        click("desk_drawer_via_printer")
        click("desk_drawer_open")
        // The drawer is opened through the printer when the printer's single job is exactly the
        // bytes of CashDrawer.KICK.
        assertArrayEquals(CashDrawer.KICK, p.await(1).single())
    } }
}
