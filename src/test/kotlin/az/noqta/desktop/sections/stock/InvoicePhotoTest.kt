/*
 * Exercises the multi-line invoice sheet three ways: lines typed by hand from the stock screen, a
 * line added after the sheet reads an image passed as initialFiles, and a line whose ingredient is
 * created from inside the sheet. Each test picks ingredients through a line's dropdown and fills
 * quantity fields counted back from the end of the field list. It then chooses a payment state,
 * receives, and sums the stock moves BackendStub recorded for each ingredient. Lists load
 * asynchronously, so every step goes through click, which waits for its label first.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@OptIn(ExperimentalTestApi::class)
class InvoicePhotoTest {
    /**
     * Waits for the label, then presses its first match, since a label such as the skip entry can
     * show on several lines at once.
     */
    private fun ComposeUiTest.click(text: String) { shown(text); onAllNodesWithText(text).onFirst().performClick() }

    /**
     * Adds up every recorded move for the ingredient; ids are compared as strings because the
     * moves hold ingredient_id in that form while ingredient() answers the raw id.
     */
    private fun balance(ing: Any?) = stub.records("stock_move").filter { it["ingredient_id"] == ing.toString() }.sumOf { it["qty"] as Double }

    @Test fun `a supplier invoice of two lines entered in the multi-line sheet raises both balances`() = runComposeUiTest {
        val ctx = managerCtx()
        val rice = ingredient("Düyü")
        val lentil = ingredient("Mərci")
        setContent { stockRoutes.getValue("stock")(ctx) }
        click("ii_manual_btn")
        click("ii_add_line")
        // A new line's ingredient reads "skip" until one is picked.
        click("— inv_skip —"); click("Düyü (kg)")
        // The first line already names its ingredient, so the first skip label left belongs to the
        // second line.
        click("— inv_skip —"); click("Mərci (kg)")
        waitForIdle()
        // Each line: name, factor, quantity, price; the second line's fields are the last four.
        val n = fields()
        // With n fields, n - 6 and n - 5 are the first line's quantity and price, and n - 2 and n
        // - 1 the second's, giving 3 at 2.5 and 7 at 4.
        type(n - 6, "3"); type(n - 5, "2.5")
        type(n - 2, "7"); type(n - 1, "4")
        click("inv_pay_choose"); click("inv_pay_paid")
        click("inv_receive_n")
        shown("3 kg"); shown("7 kg")
        // Both ingredients start with no moves, so each balance equals its typed quantity.
        assertEquals(3.0 to 7.0, balance(rice) to balance(lentil))
    }

    /** The stock screen's photo button opens this sheet; a file dialog gives its pages, here given to it directly. */
    @Test fun `an invoice photo is read and its line received with the photo kept`() = runComposeUiTest {
        managerCtx()
        val flour = ingredient("Un")
        // A blank 40×60 image is enough, since the test only checks that one page is read and
        // kept.
        val png = File.createTempFile("invoice", ".png").apply { deleteOnExit(); ImageIO.write(BufferedImage(40, 60, BufferedImage.TYPE_INT_RGB), "png", this) }
        var done = false
        // The third lambda flags completion; the test waits on done after receiving instead of on
        // screen text.
        setContent { InvoicePhotoSheet(1, {}, { done = true }, initialFiles = listOf(png)) }
        // Waits up to 15 seconds, longer than the default, for the sheet to show its loaded file.
        shown("JPG · PNG · PDF · 1 / 6", 15_000)
        // A press can land where the button stood before the sheet's lists loaded and moved it.
        repeat(3) { if (onAllNodesWithText("ii_add_line").fetchSemanticsNodes().isEmpty()) runCatching { click("inv_read"); shown("ii_add_line", 3_000) } }
        click("ii_add_line")
        click("— inv_skip —"); click("Un (kg)")
        waitForIdle()
        // The last four fields are the new line's name, factor, quantity and price, so fields() -
        // 2 is its quantity.
        type(fields() - 2, "5")
        click("inv_pay_choose"); click("inv_pay_unpaid")
        click("inv_receive_n")
        waitUntil(timeoutMillis = 5_000) { done }
        assertEquals(5.0, balance(flour))
        // The kept page is recorded as page1.jpg, not under the temporary file's name.
        assertEquals(listOf("page1.jpg"), stub.records("invoice").last()["files"])
    }

    @Test fun `an ingredient made with create other from a line is that line's pick and is received`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { stockRoutes.getValue("stock")(ctx) }
        // The sheet opens with one empty line.
        click("ii_manual_btn")
        // Choosing inv_create_other from the line's picker opens the ingredient creation sheet.
        click("— inv_skip —"); click("inv_create_other")
        shown("inv_create_btn")
        // The sheet's fields come last: name, unit, pack factor.
        type(fields() - 3, "Zirə"); type(fields() - 2, "kg")
        click("inv_create_btn")
        // The sheet's lists are read again, so the line's picker names the new ingredient.
        shown("Zirə (kg)")
        // No line is left asking for an ingredient, so the new one was set as that line's pick.
        assertEquals(0, onAllNodesWithText("inv_pick_ing").fetchSemanticsNodes().size)
        // With the creation sheet closed, fields() - 2 is again the line's quantity.
        type(fields() - 2, "4")
        click("inv_pay_choose"); click("inv_pay_paid")
        click("inv_receive_n")
        shown("4 kg")
        // single fails unless exactly one ingredient named Zirə was made.
        assertEquals(4.0, balance(stub.records("ingredient").single { it["name"] == "Zirə" }["id"]))
    }
}
