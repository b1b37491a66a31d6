/*
 * Runs the staff build's App(), and the main window body that wraps it, against BackendStub while
 * sharing one AppState across tests. A test signs in either through the form or by storing a
 * parsed identity directly. It then waits for text keys to appear. After each test the session is
 * logged out and the stub's plan reset, so a plan change made in one test cannot leak into the
 * next.
 */
package az.noqta.desktop

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The staff build's surfaces, chosen by App() and shown in main()'s window body, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
class AppTest {
    private val stub = BackendStub.shared()

    @AfterEach fun out() = runBlocking { AppState.logout(); stub.resetPlan() }

    /**
     * Matches by substring, so a key embedded in longer text still counts, and fails after eight
     * seconds.
     */
    internal fun ComposeUiTest.shown(text: String) =
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** The window body as main() builds it, with the update banner above App(). */
    private fun ComposeUiTest.window() = setContent {
        // exitApplication does nothing, so nothing in the window body can close the test host.
        ComposableSingletonsMainKtClosure1x7x2(WindowState(), object : ApplicationScope { override fun exitApplication() {} })()
    }

    @Test fun `the staff build signs a waiter in and opens the staff app, under the update banner on offer`() = runComposeUiTest {
        // The staff channel gets an update on offer before anything composes, so the banner has
        // something to show once the waiter is in.
        stub.offerUpdate("staff", "9.0.0")
        window()
        onAllNodes(hasSetTextAction())[0].performTextInput("503334455")
        onAllNodes(hasSetTextAction())[1].performTextInput("waiter123")
        onNodeWithText("login_sign_in").performClick()
        shown("tab_hall")
        shown("desk_upd_update")
    }

    @Test fun `a restored owner session picks a branch first, and a loyalty-only plan opens the loyalty surface`() = runComposeUiTest {
        // Skips the form: the identity from a direct login call is stored, so App() opens as if
        // the session had been restored.
        runBlocking { AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "501112233", "password" to "owner123")).json)) }
        setContent { App() }
        shown("Mərkəz")
        onNodeWithText("Mərkəz").performClick()
        shown("tab_hall")
        // Picking the listed branch set the owner's selected branch to id 1.
        assertEquals(1, AppState.session!!.branch)

        // The plan is switched to loyalty-only before the waiter's session is set, so App() opens
        // the loyalty surface; out() resets the plan afterwards.
        stub.planLoyaltyOnly(true)
        runBlocking { AppState.logout() }
        runBlocking { AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "503334455", "password" to "waiter123")).json)) }
        shown("loyalty_find")
    }
}
