/*
 * Starts App() in the terminal audience on a PC that has never been paired, and passes once the
 * setup title key appears within eight seconds.
 */
package az.noqta.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.AppAudience
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The terminal build (run with nq.audience=terminal): an unpaired PC opens pairing. */
@OptIn(ExperimentalTestApi::class)
class AppTerminalTest {
    @Test fun `the terminal build opens pairing on an unpaired PC`() = runComposeUiTest {
        // Fails fast unless the JVM was started with the terminal audience.
        assertTrue(AppAudience.isTerminal())
        setContent { App() }
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText("desk_term_setup_title").fetchSemanticsNodes().isNotEmpty() }
    }
}
