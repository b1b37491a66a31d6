/*
 * Takes one promotion through PromoScreen as a branch manager, from creation through an edit to
 * deletion, checking BackendStub's promotion records after each step. The record from the create
 * is kept in p, and its id ties the edit and delete checks to the same row.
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
class PromoTest {
    @Test fun `a promotion is created, edited and deleted through the screen`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { PromoScreen(ctx) }
        shown("promo_add_btn")
        onNodeWithText("promo_add_btn").performClick()
        shown("promo_lang_hint")
        type(0, "Yay endirimi")
        // Counting from the title at index 0, index 6 is the price input of the create form.
        type(6, "12")
        // With the form open the add label appears twice; onLast is the form's submit button.
        onAllNodesWithText("promo_add_btn").onLast().performClick()
        shown("Yay endirimi")
        val p = stub.records("promotion").last()
        assertEquals("12", p["price"])
        // toString lets the branch id match whether it is stored as a number or as text.
        assertEquals("1", p["branch_id"].toString())

        onAllNodesWithText("promo_edit_btn").onLast().performClick()
        shown("promo_save_btn")
        type(0, "Payız endirimi")
        onNodeWithText("promo_save_btn").performClick()
        shown("Payız endirimi")
        assertEquals("Payız endirimi", stub.records("promotion").single { it["id"] == p["id"] }["title_az"])

        // The first press opens the confirm; the second, on the confirm's button with the same
        // label, deletes.
        onAllNodesWithText("promo_delete_btn").onLast().performClick()
        onAllNodesWithText("promo_delete_btn").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("promotion").none { it["id"] == p["id"] } }
    }
}
