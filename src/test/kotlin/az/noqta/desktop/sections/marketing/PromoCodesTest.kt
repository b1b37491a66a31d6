/*
 * Drives PromoCodesScreen as a branch manager: one test creates a single promo code and deletes
 * it, the other generates a batch of one-time codes. Each step presses a button by its label,
 * waits for the next label to appear, then types into inputs by position. The assertions read
 * BackendStub's promo records, not only the screen.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class PromoCodesTest {
    @Test fun `a promo code is created and deleted through the screen`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { PromoCodesScreen(ctx) }
        shown("pc_new_code")
        onNodeWithText("pc_new_code").performClick()
        shown("pc_create")
        // The code is typed in lower case, but the test expects the list and the record to hold
        // YAY10.
        type(0, "yay10")
        type(1, "10")
        onNodeWithText("pc_create").performClick()
        shown("YAY10")
        // Using single also fails the test if the create left two records with this code.
        assertEquals("10", stub.records("promo").single { it["code"] == "YAY10" }["value"])

        // The icon is found by content description; its press opens a confirm whose button has the
        // same text label, and onLast picks that confirm.
        onAllNodesWithContentDescription("promo_delete_btn").onLast().performClick()
        onAllNodesWithText("promo_delete_btn").onLast().performClick()
        // The delete lands asynchronously, so the records are polled until the code is gone.
        waitUntil(timeoutMillis = 5_000) { stub.records("promo").none { it["code"] == "YAY10" } }
    }

    @Test fun `a batch of one-time codes is generated through the screen`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { PromoCodesScreen(ctx) }
        shown("pc_new_batch")
        onNodeWithText("pc_new_batch").performClick()
        shown("pc_generate")
        // Count 3, prefix ya and value 15, in the order the batch form lists its inputs.
        type(0, "3"); type(1, "ya"); type(2, "15")
        onNodeWithText("pc_first_order").performClick()
        onNodeWithText("pc_generate").performClick()
        // The prefix typed as ya is matched as YA, and exactly three such codes must exist.
        waitUntil(timeoutMillis = 5_000) { stub.records("promo").count { it["code"].toString().startsWith("YA") } == 3 }
        val batch = stub.records("promo").filter { it["code"].toString().startsWith("YA") }
        // All three codes share one batch value, and the toggle pressed above makes first_order
        // the string 1 on each.
        assertEquals(1, batch.map { it["batch"] }.distinct().size)
        assertEquals(setOf("1"), batch.map { it["first_order"] }.toSet())
        // substring = true because the row may show the code together with other text.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(batch.first()["code"].toString(), substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
