package az.noqta.desktop.terminal

import androidx.compose.material3.Text
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppDirs
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.TokenBox
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.io.File

/** The venue terminal's jobs, run against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class TerminalJobsTest {
    private val stub = BackendStub.shared()
    private val deviceFile = File(AppDirs.data, "terminal_device.json")

    /**
     * Runs after every test, whether it passed, failed or timed out in a wait.
     */
    @AfterEach fun out() { TerminalDevice.wipe(null) }

    /** The owner pairs this PC with branch 1 through the stand-in, as setup would. */
    private fun paired(): TermConf = runBlocking {
        // The seeded owner reaches both branches, so its token can register a terminal for branch
        // 1.
        val owner = Api.post("mapi/login", mapOf("phone" to "501112233", "password" to "owner123")).json.obj().s("token")
        val reg = Api.postAs(owner, "mapi/terminal-register", mapOf("branch_id" to 1, "name" to "Kassa 2", "zone" to "", "device_name" to "PC"))
        // If fromRegister gives null, the !! fails the test here, before any screen is involved.
        TerminalDevice.fromRegister(reg.json.obj())!!.also { TerminalDevice.save(it); AppState.set(it.venueSession()) }
    }

    @Test fun `the owner pairs this PC with a branch and the sealed device file is written`() = runComposeUiTest {
        setContent { TerminalSetupScreen() }
        val fields = onAllNodes(hasSetTextAction())
        fields[0].performTextInput("501112233")
        fields[1].performTextInput("owner123")
        onNodeWithText("login_sign_in").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Gənclik").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Gənclik").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("desk_term_connect").fetchSemanticsNodes().isNotEmpty() }
        // The name field is cleared first so that "Bar" replaces any default; the server record is
        // later checked for exactly that name.
        onAllNodes(hasSetTextAction())[0].apply { performTextClearance(); performTextInput("Bar") }
        onNodeWithText("desk_term_connect").performClick()
        waitUntil(timeoutMillis = 5_000) { TerminalDevice.conf != null }

        val conf = TerminalDevice.conf!!
        assertEquals(2, conf.branchId)
        assertEquals("Bar", stub.records("terminal").single { it["id"] == conf.id }["name"])
        val sealed = deviceFile.readText()
        // The token may appear only after TokenBox.open, never as plain text in the file.
        assertFalse(sealed.contains(conf.token))
        assertTrue(TokenBox.open(sealed).contains(conf.token))
        assertEquals("branch", AppState.session!!.role)
    }

    @Test fun `a staff member signs in by PIN, and by card`() = runComposeUiTest {
        val conf = paired()
        setContent { TerminalPinScreen(conf) }
        // Pressing 1 and then four 3s enters 13333, not the waiter's seeded 3333, so the first
        // attempt fails.
        onNodeWithText("1").performClick()
        repeat(4) { onNodeWithText("3").performClick() }
        onNodeWithText("desk_term_begin").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Wrong PIN").fetchSemanticsNodes().isNotEmpty() }
        // Four more presses make 3333 only if the screen emptied the entry after the failure.
        repeat(4) { onNodeWithText("3").performClick() }
        onNodeWithText("desk_term_begin").performClick()
        waitUntil(timeoutMillis = 5_000) { AppState.session?.role == "employee" }
        assertEquals("Waiter", AppState.session!!.name)

        TerminalDevice.lock()
        assertEquals("branch", AppState.session!!.role)
        // 0003333 is the waiter's seeded card; null is the success result, as with pinLogin, after
        // which the session names the waiter.
        runBlocking { assertNull(TerminalDevice.cardLogin("0003333")) }
        assertEquals("Waiter", AppState.session!!.name)
    }

    @Test fun `a revoked terminal is wiped at its next info check`() = runComposeUiTest {
        val conf = paired()
        runBlocking {
            val owner = Api.post("mapi/login", mapOf("phone" to "501112233", "password" to "owner123")).json.obj().s("token")
            Api.postAs(owner, "panel/terminal-revoke", mapOf("id" to conf.id))
        }
        setContent { TerminalPinScreen(conf) }
        // The revocation happened only on the server; showing the PIN screen triggers the check
        // that clears the local state.
        waitUntil(timeoutMillis = 5_000) { TerminalDevice.conf == null }
        assertFalse(deviceFile.exists())
        assertNull(AppState.session)
        assertEquals("desk_term_revoked", TerminalDevice.notice)
    }

    @Test fun `idle time locks the terminal back to the PIN screen`() = runComposeUiTest {
        paired()
        // 2222 is the seeded manager's PIN, so an employee session with staff role manager is
        // active before idling.
        runBlocking { assertNull(TerminalDevice.pinLogin("2222")) }
        assertEquals("manager", AppState.session!!.staffRole)
        setContent { IdleLockHost(lockSec = 1) { Text("inside") } }
        waitUntil(timeoutMillis = 5_000) { AppState.session?.role == "branch" }
    }
}
