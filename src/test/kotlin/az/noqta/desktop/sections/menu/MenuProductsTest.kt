/*
 * Drives MenuProductsScreen as a manager or owner: creation with sizes, edits, stopping, deletion
 * blocked by a lunch, bulk price rises, CSV export and import, photos, client-level prices,
 * modifier groups and tech card versions. Products are seeded with post and read back with rec and
 * sizes, which match BackendStub's menu records by id as text so numeric and text ids compare
 * alike. Rows are reached through icons found by content description and inputs by position. File
 * dialogs are replaced by assigning openFileChooser or saveFileChooser, each reset in finally.
 */
package az.noqta.desktop.sections.menu

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import az.noqta.desktop.sections.pos.fieldAfter
import az.noqta.desktop.sections.pos.ownerCtx
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.ui.kit.openFileChooser
import az.noqta.desktop.ui.kit.saveFileChooser
import kotlinx.coroutines.runBlocking
import java.awt.image.BufferedImage
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class MenuProductsTest {
    /**
     * Creates a product in branch 1 and returns its id as text; the sizes key is sent only when a
     * JSON string is given, so a plain product has none.
     */
    private fun product(title: String, price: String = "10", sizes: String? = null): String {
        post("panel/menu-create", mapOf("branch_id" to 1, "title_az" to title, "price" to price) + (sizes?.let { mapOf("sizes" to it) } ?: emptyMap()))
        return stub.records("menu").last()["id"].toString()
    }
    /** Waits for the list, then filters it by [q]. */
    private fun ComposeUiTest.search(q: String) { waitUntil(timeoutMillis = 5_000) { fields() > 0 }; type(0, q) }
    /**
     * Returns null once no menu record has this id, which is how the delete test tells a removed
     * product.
     */
    private fun rec(id: String) = stub.records("menu").firstOrNull { it["id"].toString() == id }
    /**
     * Throws if the product is gone or has no sizes; the cast is unchecked, so a wrong element
     * type only fails where a value is used.
     */
    @Suppress("UNCHECKED_CAST") private fun sizes(id: String) = rec(id)!!["sizes"] as List<Map<String, Any?>>

    @Test fun `a product is created with two sizes`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { MenuProductsScreen(ctx) }
        // fields() > 0 means the list's inputs have rendered; page is then the count read before
        // the form opens.
        waitUntil(timeoutMillis = 5_000) { fields() > 0 }
        val page = fields()
        onNodeWithText("menu_add_new").performClick()
        shown("size_add")
        type(page, "Plov")
        // performScrollTo is needed before each press because the growing form can push the button
        // below the window.
        repeat(2) { onNodeWithText("size_add").performScrollTo().performClick() }
        // Each size: names az/en/ru, price, factor; the four nutrition fields come last.
        val n = fields()
        // With two sizes of five inputs each and four nutrition fields after them, the first size
        // starts at n - 14 with its price three later at n - 11; the second size starts at n - 9
        // with its price at n - 6.
        type(n - 14, "Kiçik"); type(n - 11, "10")
        type(n - 9, "Böyük"); type(n - 6, "15")
        onNodeWithText("menu_add_btn").performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("menu").any { it["title_az"] == "Plov" } }
        val id = stub.records("menu").last { it["title_az"] == "Plov" }["id"].toString()
        // Size prices come back as numbers; the product's own price must be the text 10, the first
        // size's price.
        assertEquals(listOf("Kiçik" to 10.0, "Böyük" to 15.0), sizes(id).map { it["name_az"] to it["price"] })
        assertEquals("10", rec(id)!!["price"])
        shown("Plov")
    }

    @Test fun `a product's name and a size price are edited`() = runComposeUiTest {
        val ctx = managerCtx()
        // Two sizes are seeded as JSON: Yarım at 4 with factor 0.5 and Tam at 7 with factor 1.
        val id = product("Dolma", "4", """[{"k":1,"name_az":"Yarım","price":4,"factor":0.5},{"k":2,"name_az":"Tam","price":7,"factor":1}]""")
        setContent { MenuProductsScreen(ctx) }
        search("Dolma")
        val page = fields()
        // Once filtered, Dolma appears twice, in the search input and in the row; onLast is the
        // row.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Dolma").fetchSemanticsNodes().size == 2 }
        onAllNodesWithText("Dolma").onLast().performClick()
        shown("menu_save_btn")
        type(page, "Dolma (ev)")
        // As in the create test, with two sizes the second size's price is six inputs from the
        // end; only that price changes, so the sizes read 4.0 and 8.0.
        type(fields() - 6, "8")
        onNodeWithText("menu_save_btn").performClick()
        waitUntil(timeoutMillis = 5_000) { rec(id)!!["title_az"] == "Dolma (ev)" }
        assertEquals(listOf(4.0, 8.0), sizes(id).map { it["price"] })
        shown("Dolma (ev)")
    }

    @Test fun `a product is stopped and shown as stopped`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = product("Ayran")
        setContent { MenuProductsScreen(ctx) }
        search("Ayran")
        // The Inventory2 icon stops the product; the record must then hold manual_in_stock 0 and
        // the row show menu_stopped.
        onNodeWithContentDescription("Outlined.Inventory2").performClick()
        waitUntil(timeoutMillis = 5_000) { rec(id)!!["manual_in_stock"] == 0 }
        shown("menu_stopped")
    }

    @Test fun `a free product is deleted and one a lunch names is kept`() = runComposeUiTest {
        val ctx = managerCtx()
        val soup = product("Sınaq şorba")
        val kebab = product("Sınaq kabab")
        // Days go as a comma list and courses as JSON whose one course names the kebab's id, so
        // only the kebab is used by a lunch.
        post("panel/bizlunch-save", mapOf("title_az" to "Nahar", "days" to "1,2,3,4,5,6,7", "courses" to """{"all":[{"items":[$kebab]}]}"""))
        val lunch = stub.records("bizlunch").last()["id"]
        // The lunch is deleted in finally so it does not outlast the test, even when an assertion
        // fails.
        try {
            setContent { MenuProductsScreen(ctx) }
            search("Sınaq")
            shown("Sınaq kabab")
            // The kebab's delete icon says why it is blocked; pressed anyway, the back end refuses it.
            listOf("Outlined.Delete", "menu_item_delete_blocked_by_admin").forEach { d ->
                // A press can land while the list's other loads still move the row.
                repeat(3) { if (onAllNodesWithText("menu_delete_btn").fetchSemanticsNodes().isEmpty()) runCatching { onNodeWithContentDescription(d).performClick(); shown("menu_delete_btn", 2_000) } }
                // Confirming closes menu_delete_confirm whether the back end deletes or refuses,
                // so the wait only checks that the dialog is gone; the record checks below tell
                // the two outcomes apart.
                onNodeWithText("menu_delete_btn").performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("menu_delete_confirm").fetchSemanticsNodes().isEmpty() }
            }
            // The soup's record is gone while the kebab's remains.
            assertTrue(rec(soup) == null)
            assertTrue(rec(kebab) != null)
            shown("Sınaq kabab")
        } finally { post("panel/bizlunch-delete", mapOf("id" to lunch)) }
    }

    @Test fun `selected products get a bulk price rise`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = product("Lavaş", "2")
        setContent { MenuProductsScreen(ctx) }
        search("Lavaş")
        // The last toggleable node is the row's checkbox; ticking it shows the bulk bar with
        // io_b_apply.
        onAllNodes(isToggleable()).onLast().performClick()
        shown("io_b_apply")
        // Input 1 takes the rise; 10 on a price of 2 gives the expected 2.2, stored as text.
        type(1, "10")
        onNodeWithText("io_b_apply").performClick()
        waitUntil(timeoutMillis = 5_000) { rec(id)!!["price"] == "2.2" }
    }

    @Test fun `the products are exported as CSV`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = product("Limonad", "3.5")
        val dir = Files.createTempDirectory("menu-export").toFile()
        // saveFileChooser gets the name the screen suggests and returns a file in the temp
        // directory, so the screen writes there without a dialog.
        saveFileChooser = { name -> dir.resolve(name) }
        try {
            setContent { MenuProductsScreen(ctx) }
            search("Limonad")
            onNodeWithText("mac_export").performClick()
            onNodeWithText("io_export_csv").performClick()
            val f = dir.resolve("acme-menu-1.csv")
            // The file is written asynchronously, so its existence is polled before reading.
            waitUntil(timeoutMillis = 5_000) { f.exists() }
            val lines = f.readLines()
            // trimStart drops a leading byte order mark if one is there, so the header check
            // passes either way.
            assertTrue(lines[0].trimStart('\uFEFF').startsWith("id,title_az,title_en"))
            // The product's row starts with its id and title and has 3.5 as a whole field between
            // commas.
            assertTrue(lines.any { it.startsWith("$id,Limonad,") && ",3.5," in it })
        } finally { saveFileChooser = null }
    }

    @Test fun `a product gets a photo`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = product("Qutab")
        val png = Files.createTempFile("photo", ".png").toFile().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }
        openFileChooser = { listOf(png) }
        try {
            setContent { MenuProductsScreen(ctx) }
            search("Qutab")
            // ModeEdit opens the product form; the photo button is scrolled into view before the
            // press.
            onNodeWithContentDescription("Outlined.ModeEdit").performClick()
            onNodeWithText("mac_menua_choose_photo").performScrollTo().performClick()
            // A chosen file goes through a crop step, and apply must be pressed before the form is
            // saved.
            shown("photo_crop_apply")
            onNodeWithText("photo_crop_apply").performClick()
            onNodeWithText("menu_save_btn").performClick()
            waitUntil(timeoutMillis = 5_000) { rec(id)!!["image"] != null }
            val img = stub.records("menu_image").single { it["menu_id"].toString() == id }
            // The product's image is a media address built from the id of its one menu_image
            // record.
            assertEquals("media/menu-image?id=${img["id"]}", rec(id)!!["image"])
            // The stand-in serves the cropped picture at the address the product names.
            val served = runBlocking { Api.bytes(rec(id)!!["image"].toString()) }!!
            // contentEquals compares the bytes, since == on arrays compares identity.
            assertTrue(served.contentEquals(img["bytes"] as ByteArray) && ImageIO.read(served.inputStream()) != null)
        } finally { openFileChooser = null }
    }

    @Test fun `a shop item's price for a client level is saved and shown again`() = runComposeUiTest {
        // Owner context on branch 2 of kind shop, so the product below is created in branch 2.
        val ctx = ownerCtx(2, "Gənclik", "shop")
        // The client levels are the loyalty card's, as marketing saves them.
        stub.store.add("loyalty-card", mapOf("lvl_name" to listOf("Silver", "Gold"), "lvl_from" to listOf("0", "100"), "lvl_pct" to listOf("5", "10")))
        // The product belongs to branch 2 to match the owner's context.
        post("panel/menu-create", mapOf("branch_id" to 2, "title_az" to "Soyuducu", "price" to "300"))
        val id = stub.records("menu").last()["id"].toString()
        setContent { MenuProductsScreen(ctx) }
        // Searches, opens the editor and waits for both level labels; it is called again after the
        // save to load the form afresh.
        fun ComposeUiTest.open() { search("Soyuducu"); onNodeWithContentDescription("Outlined.ModeEdit").performClick(); shown("Gold"); shown("Silver") }
        open()
        // fieldAfter finds the input following the Gold label, which holds Gold's price.
        fieldAfter("Gold").performScrollTo().performTextReplacement("250")
        onNodeWithText("menu_save_btn").performClick()
        // Level prices are keyed by level number as text: Gold is second in lvl_name, so key 2,
        // holding the number 250.0.
        waitUntil(timeoutMillis = 5_000) { rec(id)!!["level_prices"] == mapOf("2" to 250.0) }
        // The form closes after the save; waiting for that makes the second open() build a new
        // form from the saved record.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("menu_save_btn").fetchSemanticsNodes().isEmpty() }
        open()
        fieldAfter("Gold").assert(hasText("250"))
    }

    @Test fun `products are imported from a file`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = product("Çay", "1")
        post("panel/category-create", mapOf("branch_id" to 1, "name_az" to "İsti içkilər"))
        val cat = stub.records("category").last()["id"].toString()
        // Row one carries Çay's id and changes its price to 1.5; row two has no id, so it creates
        // Qəhvə in the category given by its name.
        val csv = Files.createTempFile("menu", ".csv").toFile().apply { writeText("id,title_az,price,category\n$id,Çay,1.5,\n,Qəhvə,3,İsti içkilər\n") }
        openFileChooser = { listOf(csv) }
        try {
            setContent { MenuProductsScreen(ctx) }
            waitUntil(timeoutMillis = 5_000) { fields() > 0 }
            onNodeWithText("io_import").performClick()
            // The preview counts one new row and one update.
            shown("+1 · ↻1")
            onNodeWithText("io_b_apply").performClick()
            waitUntil(timeoutMillis = 5_000) { stub.records("menu").any { it["title_az"] == "Qəhvə" } }
            assertEquals("1.5", rec(id)!!["price"])
            // The category name in the file is resolved to the id of İsti içkilər created above.
            assertEquals(cat, stub.records("menu").last { it["title_az"] == "Qəhvə" }["category_id"])
            search("Qəhvə") // a longer list keeps it below the window
            shown("Qəhvə")
        } finally { openFileChooser = null }
    }

    @Test fun `a modifier group is attached to a product`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = product("Burger")
        // options is an empty JSON list; the group needs no options to be attached.
        post("panel/modgroup-save", mapOf("name_az" to "Souslar", "mode" to "multi", "options" to "[]"))
        val group = stub.records("modgroup").last()["id"]
        setContent { MenuProductsScreen(ctx) }
        search("Burger")
        onNodeWithContentDescription("Outlined.Tune").performClick()
        shown("Souslar")
        // The last toggle in the dialog belongs to Souslar, the newest group.
        onAllNodes(isToggleable()).onLast().performClick()
        onNodeWithText("bl_save").performClick()
        // modgroup_ids must equal a list holding the group id exactly as it was stored.
        waitUntil(timeoutMillis = 5_000) { rec(id)!!["modgroup_ids"] == listOf(group) }
    }

    @Test fun `a product's tech card is saved with its ingredient per portion`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = product("Sıyıq")
        post("panel/ingredient-create", mapOf("name" to "Düyü", "unit" to "kg", "cost_per_unit" to "2"))
        val ing = stub.records("ingredient").last()["id"]
        setContent { MenuProductsScreen(ctx) }
        search("Sıyıq")
        onNodeWithContentDescription("Outlined.AssignmentLate").performClick()
        shown("techcard_save_btn")
        // The one line's gross, loss and net, then heat loss and yield.
        type(fields() - 5, "0,2")
        onNodeWithText("techcard_save_btn").performClick()
        waitUntil(timeoutMillis = 5_000) { rec(id)!!["techcard_ingredients"] != null }
        val line = (rec(id)!!["techcard_ingredients"] as List<*>).single() as Map<*, *>
        // The ingredient id may come back as a double such as 4.0, so .0 is dropped before
        // comparing.
        assertEquals(ing.toString(), line["ingredient_id"].toString().removeSuffix(".0"))
        assertEquals(0.2, line["qty"])
    }

    @Test fun `a tech card saved twice lists two versions and restoring the first brings its line back`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = product("Kükü")
        post("panel/ingredient-create", mapOf("name" to "Düyü", "unit" to "kg", "cost_per_unit" to "2"))
        setContent { MenuProductsScreen(ctx) }
        search("Kükü")
        // Each pass saves the card with a different amount and waits for the dialog to close,
        // leaving two versions.
        for (q in listOf("0,2", "0,3")) {
            onNodeWithContentDescription("Outlined.AssignmentLate").performClick()
            shown("techcard_save_btn")
            type(fields() - 5, q)
            onNodeWithText("techcard_save_btn").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("techcard_save_btn").fetchSemanticsNodes().isEmpty() }
        }
        onNodeWithContentDescription("Outlined.History").performClick()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("tv_restore").fetchSemanticsNodes().size == 2 }
        // Index 1 restores the first save with 0.2, so the version list shows the newest first.
        onAllNodesWithText("tv_restore")[1].performClick()
        // After the restore the card again holds a single line with qty 0.2.
        waitUntil(timeoutMillis = 5_000) { ((rec(id)!!["techcard_ingredients"] as List<*>).single() as Map<*, *>)["qty"] == 0.2 }
    }
}
