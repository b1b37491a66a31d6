/*
 * Builds a combo through MenuComboScreen with one fixed dish, one pick-one slot with a single
 * option and a photo, then checks the combo record and that the photo can be fetched back. Two
 * dishes are created first so both appear in the screen's pickers. openFileChooser is set to a
 * lambda that returns a generated PNG, and the finally block resets it to null so no later test
 * sees the hook.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import az.noqta.desktop.core.Api
import az.noqta.desktop.ui.kit.openFileChooser
import java.awt.image.BufferedImage
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class MenuComboTest {
    @Test fun `a combo is created with a fixed dish, a pick-one slot and a photo`() = runComposeUiTest {
        val ctx = managerCtx()
        post("panel/menu-create", mapOf("branch_id" to 1, "title_az" to "Burger", "price" to "8"))
        // Ids are kept as text because the combo's item_ids and option ids are compared as strings
        // below.
        val burger = stub.records("menu").last()["id"].toString()
        post("panel/menu-create", mapOf("branch_id" to 1, "title_az" to "Kola", "price" to "2"))
        val cola = stub.records("menu").last()["id"].toString()
        setContent { MenuComboScreen(ctx) }
        shown("combo_add_btn")
        val page = fields()
        onNodeWithText("combo_add_btn").performClick()
        shown("combo_slot_add")
        type(page, "Burger menyu")
        // onFirst picks the dish in the fixed-items list rather than in any later picker.
        onAllNodesWithText("Burger").onFirst().performClick()
        onNodeWithText("combo_slot_add").performClick()
        shown("combo_opt_add")
        // page + 4 is the name input of the slot just added.
        type(page + 4, "İçki")
        // The dash is the new slot's empty option picker; once it opens, the last Kola node is the
        // entry in its list.
        onAllNodesWithText("—").onFirst().performClick()
        onAllNodesWithText("Kola").onLast().performClick()
        // The price is the form's last input.
        type(fields() - 1, "12")
        // A blank 40 by 30 RGB image is enough for ImageIO to decode the file and the served copy
        // later.
        val png = Files.createTempFile("combo", ".png").toFile().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        openFileChooser = { listOf(png) }
        // Several nodes carry combo_photo_label; only clickable ones are kept and the last is
        // pressed. The finally block resets the hook even if the press throws.
        try { onAllNodes(hasText("combo_photo_label") and hasClickAction()).onLast().performClick() } finally { openFileChooser = null }
        onAllNodesWithText("combo_add_btn").onLast().performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("combo").isNotEmpty() }
        val c = stub.records("combo").last()
        assertEquals("Burger menyu", c["title_az"])
        // With one fixed dish, item_ids holds only that dish's id.
        assertEquals(burger, c["item_ids"])
        assertEquals("12", c["price"])
        val slot = (c["slots"] as List<*>).single() as Map<*, *>
        assertEquals("İçki", slot["name_az"])
        assertEquals(listOf(cola), (slot["options"] as List<*>).map { (it as Map<*, *>)["id"].toString() })
        shown("Burger menyu")
        // The photo is served at the address the combo names, for its thumbnail.
        val served = runBlocking { Api.bytes(c["image"].toString()) }
        // ImageIO.read returns null for bytes it cannot decode, so this checks that the served
        // bytes are a real image.
        assertTrue(served != null && ImageIO.read(served.inputStream()) != null)
    }
}
