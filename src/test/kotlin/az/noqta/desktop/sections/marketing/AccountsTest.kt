/*
 * Opens a guest's deposit account through AccountsScreen: it finds the guest by phone, opens the
 * top-up dialog, enters 25 and confirms. The result is checked in the stub, both as the guest's
 * balance and as the newest account move for that guest.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class AccountsTest {
    @Test fun `a guest's deposit account is opened with a top-up through the screen`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = guest("Leyla", "994551112233")
        setContent { AccountsScreen(ctx) }
        shown("ac_find")
        // Searched with local digits, without the country code the guest was saved with.
        type(0, "551112233")
        onNodeWithText("ac_find").performClick()
        shown("ac_topup")
        onNodeWithText("ac_topup").performClick()
        shown("ac_amount")
        type(1, "25")
        // The dialog's confirm button shares the ac_topup text with the button that opened it; the
        // last node is the dialog's.
        onAllNodesWithText("ac_topup").onLast().performClick()
        // Balance and amount are stored as Double, so they are compared with 25.0.
        waitUntil(timeoutMillis = 5_000) { stub.records("guest").single { it["id"] == id }["acc_balance"] == 25.0 }
        assertEquals(25.0, stub.records("guest-account-move").last { it["guest_id"] == id }["amount"])
    }
}
