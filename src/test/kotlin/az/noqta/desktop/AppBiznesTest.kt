/*
 * Drives the whole App() in the biznes audience through the real login form, the branch pick and
 * one section of every nav group. It types into the first two editable fields and clicks sign-in.
 * It waits for the branch title, picks it, then waits for the shell title. The groups are built
 * from the live session and plan, so the labels clicked match what the shell draws. A final logout
 * leaves the shared AppState signed out for the next test.
 */
package az.noqta.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.AppAudience
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.sections.Routes
import az.noqta.desktop.ui.shell.Nav
import az.noqta.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The biznes build (run with nq.audience=biznes): an owner signs in, picks a branch, and the Shell opens each group. */
@OptIn(ExperimentalTestApi::class)
class AppBiznesTest {
    private val stub = BackendStub.shared()

    @Test fun `the biznes build signs an owner in, picks a branch and opens a section of each nav group`() = runComposeUiTest {
        // Fails fast unless the JVM was started with the biznes audience, since every step below
        // depends on that build.
        assertTrue(AppAudience.isBiznes())
        setContent { App() }
        onAllNodes(hasSetTextAction())[0].performTextInput("501112233")
        onAllNodes(hasSetTextAction())[1].performTextInput("owner123")
        onNodeWithText("login_sign_in").performClick()
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText("Mərkəz").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Mərkəz").performClick()
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText("Noqta Biznes").fetchSemanticsNodes().isNotEmpty() }
        // Uses the session set by the login above and the same PlanStore.info the shell reads, so
        // each group listed here is one the nav shows.
        Nav.groups(AppState.session!!, PlanStore.info).forEach { g ->
            val item = g.items.first { it.id in Routes.all }
            // A label can match more than one node, so the first match is clicked.
            onAllNodesWithText(item.label).onFirst().performClick()
            waitForIdle()
            // The item id is the failure message, so a section that shows the unavailable
            // placeholder is named in the report.
            assertTrue(onAllNodesWithText("desk_section_unavailable").fetchSemanticsNodes().isEmpty(), item.id)
        }
        runBlocking { AppState.logout() }
    }
}
