/*
 * Drives each staff screen in Compose UI tests against the shared BackendStub. Every test signs in
 * through the real mapi/login call, so AppState holds the session that the screens read. It then
 * sets the screen as content, waits for texts, and acts through the see, click and type helpers.
 * Finally it checks both what is shown and the records the stub kept. AppState, I18n, NQ and
 * PrinterStore are process-wide, so a test that changes them sets them back, and every test ends
 * with a logout.
 */
package az.noqta.desktop.staff.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.input.key.Key
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.I18n
import az.noqta.desktop.staff.StaffTab
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.data.canRunHub
import az.noqta.desktop.staff.staffTabsFor
import az.noqta.desktop.staff.ui.assistant.AssistantScreen
import az.noqta.desktop.staff.ui.courier.CourierScreen
import az.noqta.desktop.staff.ui.display.CdLine
import az.noqta.desktop.staff.ui.display.CdOrder
import az.noqta.desktop.staff.ui.display.CustomerDisplay
import az.noqta.desktop.staff.ui.display.CustomerDisplayLive
import az.noqta.desktop.staff.ui.pin.PinScreen
import az.noqta.desktop.staff.ui.profile.ProfileScreen
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.staff.printing.PrinterConfig
import az.noqta.desktop.staff.printing.PrinterStore
import az.noqta.desktop.staff.ui.cash.CashShiftScreen
import az.noqta.stubs.BackendStub
import az.noqta.stubs.PrinterStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The staff app's tabs, each through its own screen, against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class StaffTabsTest {
    /**
     * BackendStub.shared() is one store for the whole run, so records from other tests stay
     * visible here. Assertions therefore pick a record by its content or take the last one
     * written.
     */
    private val stub = BackendStub.shared()

    /**
     * Runs after every test, passed or failed, so the next test starts with no session.
     */
    @AfterEach fun out() = runBlocking { AppState.logout() }

    /**
     * The login reply is parsed into an identity and installed globally; screens composed
     * afterwards read it from AppState, so this must run before setContent.
     */
    private fun signIn(phone: String, password: String) = runBlocking {
        AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to phone, "password" to password)).json))
    }
    /**
     * Substring matching finds a label such as "+10.00" inside a longer row text. The wait gives
     * up after eight seconds and fails the test.
     */
    private fun ComposeUiTest.see(text: String) =
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Takes the last clickable node with exactly this text. When a dialog repeats a label such as
     * save or cash_close, the newest one is the one pressed.
     */
    private fun ComposeUiTest.click(text: String) = onAllNodes(hasText(text) and hasClickAction()).onLast().performClick()
    /**
     * Index i counts every editable field in the tree at that moment, so the same index means
     * another field once a dialog adds its own. The text is appended to what the field already
     * holds.
     */
    private fun ComposeUiTest.type(i: Int, text: String) = onAllNodes(hasSetTextAction())[i].performTextInput(text)
    /**
     * With no matching node the index becomes minus one and the lookup fails the test.
     */
    private fun androidx.compose.ui.test.SemanticsNodeInteractionCollection.onLast() = get(fetchSemanticsNodes().size - 1)

    @Test fun `a shift opens with a float, takes cash in and out, closes with a count and prints its report`() = runComposeUiTest {
        signIn("503334455", "waiter123")
        // Each run writes its printer jobs to its own nanoTime-named folder, and use closes the
        // printer when the block ends.
        PrinterStub(0, File("target/printer-jobs/${System.nanoTime()}")).use { printer ->
            PrinterStore.save(listOf(PrinterConfig(name = "P", address = "127.0.0.1", port = printer.port, precheck = true)))
            setContent { CashShiftScreen(1) }
            see("cash_closed_state")
            type(0, "50")
            click("cash_open")
            see("cash_expected")
            runBlocking {   // an order paid partly in cash, partly by card while the shift is open
                val id = Api.post("panel/order-create-manual", mapOf("items" to """[{"title":"Tea","price":"12","qty":1}]""")).json.asJsonObject["id"].asString
                // Only the cash part counts towards the drawer. The float of 50, plus 7 in cash,
                // plus 10 put in, minus 5 taken out, gives the expected 62; the 5 paid by card is
                // left out.
                StaffNet.repository.orderPayPart(id, "cash", 7.0, 7.0)
                StaffNet.repository.orderPayPart(id, "card", 5.0, null)
            }
            click("cash_in"); type(0, "10"); type(1, "change"); click("save")
            see("+10.00")
            click("cash_out"); type(0, "5"); type(1, "supplies"); click("save")
            see("A manager's approval is needed")
            // 2222, the PIN that signs in the Manager in the PIN pad test, goes into the third
            // field, which the approval prompt adds after the amount and the note.
            type(2, "2222"); click("save")
            see("−5.00")
            // The first press opens the close form; after the counted 60 is typed, the second
            // press confirms it.
            click("cash_close"); type(0, "60"); click("cash_close")
            see("Difference")
            val shift = stub.records("cash_shift").last()
            // Counted 60 against the expected 62 gives a difference of −2.
            assertEquals(listOf(62.0, 60.0, -2.0), listOf(shift["expected"], shift["counted"], shift["diff"]))
            // The difference is also shown as the plain number text "-2.0", not in the two-decimal
            // form used for the cash lines.
            onNodeWithText("-2.0").assertExists()
            click("cash_rep_print")
            see("cash_rep_printed")
            // await(1) collects the received jobs; exactly one, the shift report, must arrive.
            assertEquals(1, printer.await(1).size)
        }
    }

    @Test fun `the profile clocks in and out, switches language and theme, and signs out`() = runComposeUiTest {
        signIn("503334455", "waiter123")
        val s = AppState.session!!
        // The screen's trailing callback is empty, so sign-out is checked through AppState.session
        // instead.
        setContent { ProfileScreen(s) {} }
        see("timeclock_not_clocked_in")
        click("timeclock_clock_in")
        see("timeclock_clocked_in")
        // Exactly one timeclock record for Waiter with no clock_out means clock-in opened one
        // shift and did not duplicate it.
        assertEquals(1, stub.records("timeclock").count { it["name"] == "Waiter" && it["clock_out"] == null })
        click("timeclock_clock_out")
        see("timeclock_not_clocked_in")
        click("RU"); click("theme_dark")
        // The language and theme buttons write straight into the global I18n.lang and
        // NQ.themePref.
        assertEquals("ru" to "dark", I18n.lang to NQ.themePref)
        click("profile_sign_out")
        waitUntil(timeoutMillis = 5_000) { AppState.session == null }
        // Set back to az and light so later tests do not run in Russian or with the dark theme.
        I18n.setLanguage("az"); NQ.themePref = "light"
    }

    @Test fun `the venue's PIN pad signs a staff member in by PIN or card and refuses a wrong PIN`() = runComposeUiTest {
        signIn("504445566", "branch123")
        val venue = AppState.session!!
        // Bumping pad changes the key around PinScreen. This throws away the pad's remembered
        // state and composes a fresh one before the next PIN.
        var pad by mutableStateOf(0)
        setContent { key(pad) { PinScreen(venue) } }
        // A card reader types its code as a fast burst and Enter.
        onRoot().performKeyInput { "0003333".forEach { pressKey(Key(java.awt.event.KeyEvent.VK_0 + (it - '0'))) }; pressKey(Key.Enter) }
        // The card code alone signs in the Waiter, and the session it produces is marked paired.
        waitUntil(timeoutMillis = 5_000) { AppState.session!!.name == "Waiter" }
        assertTrue(AppState.session!!.paired)
        // A successful sign-in replaces the global session, so the venue's session is put back
        // before each further attempt.
        AppState.set(venue)
        "9999".forEach { click(it.toString()) }
        see("Wrong PIN")
        // A wrong PIN leaves the venue's session in place, with its token unchanged.
        assertEquals(venue.token, AppState.session!!.token)
        "3333".forEach { click(it.toString()) }
        waitUntil(timeoutMillis = 5_000) { AppState.session!!.name == "Waiter" }
        AppState.set(venue); pad++
        "2222".forEach { click(it.toString()) }
        waitUntil(timeoutMillis = 5_000) { AppState.session!!.name == "Manager" }
        // The manager's record gives full access: the whole staff rail and the hub.
        assertEquals(listOf(StaffTab.HALL, StaffTab.CASH, StaffTab.TECH, StaffTab.PROFILE), staffTabsFor(AppState.session!!))
        assertTrue(AppState.session!!.canRunHub)
    }

    @Test fun `the assistant answers a message and shows the thread again`() = runComposeUiTest {
        signIn("502223344", "manager123")
        var shown by mutableStateOf(true)
        setContent { if (shown) AssistantScreen() }
        see("assistant_intro")
        type(0, "How were sales today?")
        click("assistant_send")
        see("Received: How were sales today?")
        // Hiding and showing the screen disposes its composition and builds it again. Seeing the
        // reply a second time shows that the thread outlives the composable's own state.
        shown = false; waitForIdle(); shown = true
        see("Received: How were sales today?")
        onNodeWithText("How were sales today?").assertExists()
    }

    @Test fun `the customer display shows the open order's lines`() = runComposeUiTest {
        // The customer display is fed through CustomerDisplay's setters alone; no sign-in is
        // needed.
        CustomerDisplay.setVenue("Mərkəz")
        setContent { CustomerDisplayLive() }
        see("desk_cdisp_welcome")
        CustomerDisplay.setOrder(CdOrder("T4", listOf(CdLine("Tea", 2, 3.0), CdLine("Baklava", 1, 4.5)), total = 7.5))
        see("Baklava")
        onNodeWithText("Tea").assertExists(); onNodeWithText("× 2").assertExists()
        // The order is cleared afterwards because CustomerDisplay keeps it globally.
        CustomerDisplay.setOrder(null)
    }

    @Test fun `a courier sees their deliveries and marks one delivered and paid`() = runComposeUiTest {
        signIn("506667788", "courier123")
        // For a courier, the first tab of the staff rail is DELIVERIES.
        assertEquals(StaffTab.DELIVERIES, staffTabsFor(AppState.session!!).first())
        val id = runBlocking {
            val id = Api.post("panel/order-create-manual", mapOf("order_type" to "delivery", "address" to "Nizami 5",
                "items" to """[{"title":"Plov","price":"9.5","qty":2}]""")).json.asJsonObject["id"].asInt
            // The new delivery is given courier_eid 3 and the status on_way before the courier
            // screen is composed.
            Api.post("panel/order-update", mapOf("id" to id, "courier_eid" to 3, "status" to "on_way"))
            id
        }
        setContent { CourierScreen(1) }
        see("Nizami 5")
        // Each line is shown as quantity, "×" and title, so two Plov read as "2× Plov".
        onNodeWithText("2× Plov").assertExists()
        click("dlv_delivered")
        see("pay_do")
        click("pay_do")
        // Polls the stored order for up to eight seconds until its payment_status becomes paid.
        waitUntil(timeoutMillis = 8_000) { stub.records("order").first { it["id"] == id }["payment_status"] == "paid" }
        // After delivered and pay_do, the stored order has the status delivered and the payment
        // method cash.
        assertEquals("delivered" to "cash", stub.records("order").first { it["id"] == id }.let { it["status"] to it["payment_method"] })
        // The bill is 2 × 9.5 = 19.00.
        see("19.00")
    }
}
