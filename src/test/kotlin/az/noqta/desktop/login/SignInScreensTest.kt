/*
 * Drives the login screen, the branch picker and the loyalty-only screen as Compose UI tests
 * against BackendStub, checking results through the global AppState and the stub's records. Tests
 * sign in by posting mapi/login and passing the parsed identity to AppState.set, so a session
 * exists before a screen that reads it is composed. Every test leaves a session, and one also
 * switches the stub's plan, so the after-each hook logs out and resets the plan before the next
 * test. Buttons and labels are found by the key strings they show, such as login_sign_in.
 */
package az.noqta.desktop.login

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.Session
import az.noqta.desktop.ui.login.BranchPicker
import az.noqta.desktop.ui.login.LoginScreen
import az.noqta.desktop.ui.loyalty.LoyaltyOnlyScreen
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The sign-in surfaces run against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class SignInScreensTest {
    /**
     * The plan change made by the loyalty test goes through this instance and is undone in out().
     */
    private val stub = BackendStub.shared()

    /**
     * Logout comes first so no session reaches the next test, then resetPlan undoes
     * planLoyaltyOnly.
     */
    @AfterEach fun out() = runBlocking { AppState.logout(); stub.resetPlan() }

    /**
     * The same request the login screen sends, minus the device fields, run blocking so AppState
     * holds the session before setContent.
     */
    private fun signIn(phone: String, password: String) = runBlocking {
        AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to phone, "password" to password)).json))
    }

    @Test fun `the login screen signs a waiter in, shows the server's refusal, and asks an OTP account for its code`() =
        runComposeUiTest {
            setContent { LoginScreen() }
            // Text fields are taken in composition order: index 0 is the phone, index 1 the
            // password.
            val fields = onAllNodes(hasSetTextAction())
            fields[0].performTextInput("503334455")
            fields[1].performTextInput("wrong")
            onNodeWithText("login_sign_in").performClick()
            // The refusal appears as the server's own message, so the wait looks for
            // BackendStub.MSG_BAD_LOGIN rather than a key.
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(BackendStub.MSG_BAD_LOGIN).fetchSemanticsNodes().isNotEmpty() }
            assertNull(AppState.session)
            // Clearing first makes the password exactly waiter123 instead of appending it to the
            // earlier wrong text.
            onAllNodes(hasSetTextAction())[1].apply { performTextClearance(); performTextInput("waiter123") }
            onNodeWithText("login_sign_in").performClick()
            waitUntil(timeoutMillis = 5_000) { AppState.session != null }
            // The waiter's account comes back already bound to branch 1.
            assertEquals(1, AppState.session!!.branch)

            // Only the session is dropped; the screen stays composed, so its fields are cleared
            // and retyped below.
            runBlocking { AppState.logout() }
            onAllNodes(hasSetTextAction())[0].apply { performTextClearance(); performTextInput("505556677") }
            onAllNodes(hasSetTextAction())[1].apply { performTextClearance(); performTextInput("owner123") }
            onNodeWithText("login_sign_in").performClick()
            // An OTP account gets no session from phone and password alone; the screen asks for
            // the code under login_otp_label.
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("login_otp_label")).fetchSemanticsNodes().isNotEmpty() }
            assertNull(AppState.session)
        }

    @Test fun `an owner picks a branch`() = runComposeUiTest {
        signIn("501112233", "owner123")
        var bound = false
        // bound turns true only when the picker calls onBound after a branch is chosen.
        setContent { BranchPicker(onBound = { bound = true }) }
        // The branch list loads asynchronously, so the test waits for the branch name before
        // clicking it.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Gənclik").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Gənclik").performClick()
        waitForIdle()
        assertTrue(bound)
        // Choosing the branch stores its id in the session, and this branch is a shop.
        assertEquals(2, AppState.session!!.branch)
        assertTrue(AppState.session!!.isShop)
    }

    @Test fun `a loyalty-only plan looks a guest up by card, adds stamps and redeems the reward`() = runComposeUiTest {
        signIn("503334455", "waiter123")
        // Set after sign-in; out() resets it for the other tests.
        stub.planLoyaltyOnly(true)
        runBlocking {
            // A card of 3 stamps per reward and a guest holding card C-77, made blocking before
            // the screen is composed.
            Api.post("panel/loyalty-card-save", mapOf("stamp_count" to 3, "stamp_reward" to "Coffee"))
            Api.post("panel/guest-create", mapOf("name" to "Aysel", "serial" to "C-77"))
        }
        val s: Session = AppState.session!!
        setContent { LoyaltyOnlyScreen(session = s) }
        onAllNodes(hasSetTextAction())[0].performTextInput("C-77")
        onNodeWithText("loyalty_find").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Aysel").fetchSemanticsNodes().isNotEmpty() }
        // The stamps added reach the card's 3, so the count wraps to 0 / 3 and one reward becomes
        // available, as the redeem tab then shows.
        onNodeWithText("+").performClick()
        onNodeWithText("+").performClick()
        onNodeWithText("loyalty_add_stamps").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("0 / 3").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("loyalty_tab_redeem").performClick()
        onNodeWithText("loyalty_rewards_available: 1").assertExists()
        onNodeWithText("loyalty_redeem").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("loyalty_rewards_available: 0").fetchSemanticsNodes().isNotEmpty() }
        // Redeeming is checked on the stub's guest record too, not only on screen: its rewards
        // drop to 0.
        assertEquals("0", stub.records("guest").single { it["serial"] == "C-77" }["rewards"].toString())
    }
}
