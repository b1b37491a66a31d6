/*
 * As owner, issues a gift card through GiftCardsScreen with the preset amount 50, checks its code
 * on screen and its balance in the stub, then voids it and checks the void flag and the balancing
 * move.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class GiftCardsTest {
    @Test fun `the owner issues a gift card and voids it through the screen`() = runComposeUiTest {
        val ctx = ownerCtx()
        setContent { GiftCardsScreen(ctx) }
        shown("gc_issue_title")
        onNodeWithText("gc_issue_title").performClick()
        shown("gc_issue_hint")
        // The preset amount button for 50.
        onNodeWithText("50").performClick()
        // The dialog's confirm button shares gc_issue_title with the button that opened it.
        onAllNodesWithText("gc_issue_title").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("giftcard").isNotEmpty() }
        val g = stub.records("giftcard").last()
        // The code made by the stub must appear in the list.
        shown(g["code"].toString())
        assertEquals(50.0, g["balance"])

        onNodeWithContentDescription("gc_void_btn").performClick()
        // A confirm button in a dialog carries the same text as the void button's description.
        onAllNodesWithText("gc_void_btn").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("giftcard").single { it["id"] == g["id"] }["void"] == true }
        // Voiding records a move of minus the remaining balance.
        assertEquals(-50.0, stub.records("giftcard-move").last()["amount"])
    }
}
