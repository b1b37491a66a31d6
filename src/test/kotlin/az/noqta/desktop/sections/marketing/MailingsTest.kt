/*
 * Checks, through the mailings screen, that an owner's mailing reaches a branch guest who has an
 * email and marketing consent. A guest is seeded, the owner context opens MailingsScreen, and the
 * subject and body are typed into the first two fields and sent. The stored campaign record is
 * then read back from the stub. Its history row must show the send time, the body and the
 * sent/audience counts.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class MailingsTest {
    @Test fun `the owner's mailing goes to a branch's consenting guests through the screen`() = runComposeUiTest {
        managerCtx()
        guest("Nigar", "994552223344", "email" to "nigar@example.com", "mkt_ok" to "1")
        val ctx = ownerCtx()
        setContent { MailingsScreen(ctx) }
        shown("cmp_send")
        type(0, "Payız")
        type(1, "Yeni payız menyusu")
        onNodeWithText("cmp_send").performClick()
        // After the first press a second cmp_send node exists, and the last one is pressed to
        // confirm the send.
        onAllNodesWithText("cmp_send").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("campaign").any { it["body"] == "Yeni payız menyusu" } }
        val m = stub.records("campaign").last()
        assertEquals("Payız", m["subject"])
        assertTrue(m["sent"] as Int >= 1)
        // the history's row shows the mailing's time, its text and its sent / audience
        waitUntil(timeoutMillis = 5_000) {
            // Nodes with a set-text action are left out, so the body still shown in its input
            // field cannot satisfy the wait.
            listOf(m["at"].toString(), "Yeni payız menyusu", "${m["sent"]}/${m["audience"]}").all { onAllNodes(hasText(it) and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        }
    }
}
