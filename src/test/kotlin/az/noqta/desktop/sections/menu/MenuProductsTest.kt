package az.noqta.desktop.sections.menu

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.ui.kit.saveFileChooser
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files

@OptIn(ExperimentalTestApi::class)
class MenuProductsTest {
    private fun product(title: String, price: String = "10", sizes: String? = null): String {
        post("panel/menu-create", mapOf("branch_id" to 1, "title_az" to title, "price" to price) + (sizes?.let { mapOf("sizes" to it) } ?: emptyMap()))
        return stub.records("menu").last()["id"].toString()
    }
    /** Waits for the list, then filters it by [q]. */
    private fun ComposeUiTest.search(q: String) { waitUntil(timeoutMillis = 5_000) { fields() > 0 }; type(0, q) }
    private fun rec(id: String) = stub.records("menu").firstOrNull { it["id"].toString() == id }
    @Suppress("UNCHECKED_CAST") private fun sizes(id: String) = rec(id)!!["sizes"] as List<Map<String, Any?>>

    @Test fun `a product is created with two sizes`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { MenuProductsScreen(ctx) }
        waitUntil(timeoutMillis = 5_000) { fields() > 0 }
        val page = fields()
        onNodeWithText("menu_add_new").performClick()
        shown("size_add")
        type(page, "Plov")
        repeat(2) { onNodeWithText("size_add").performScrollTo().performClick() }
        // Each size: names az/en/ru, price, factor; the four nutrition fields come last.
        val n = fields()
        type(n - 14, "Kiçik"); type(n - 11, "10")
        type(n - 9, "Böyük"); type(n - 6, "15")
        onNodeWithText("menu_add_btn").performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("menu").any { it["title_az"] == "Plov" } }
        val id = stub.records("menu").last { it["title_az"] == "Plov" }["id"].toString()
        assertEquals(listOf("Kiçik" to 10.0, "Böyük" to 15.0), sizes(id).map { it["name_az"] to it["price"] })
        assertEquals("10", rec(id)!!["price"])
        shown("Plov")
    }

    @Test fun `a product's name and a size price are edited`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = product("Dolma", "4", """[{"k":1,"name_az":"Yarım","price":4,"factor":0.5},{"k":2,"name_az":"Tam","price":7,"factor":1}]""")
        setContent { MenuProductsScreen(ctx) }
        search("Dolma")
        val page = fields()
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Dolma").fetchSemanticsNodes().size == 2 }
        onAllNodesWithText("Dolma").onLast().performClick()
        shown("menu_save_btn")
        type(page, "Dolma (ev)")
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
        onNodeWithContentDescription("menu_mark_out_btn").performClick()
        waitUntil(timeoutMillis = 5_000) { rec(id)!!["manual_in_stock"] == 0 }
        shown("menu_stopped")
    }

    @Test fun `a free product is deleted and one a lunch names is kept`() = runComposeUiTest {
        val ctx = managerCtx()
        val soup = product("Sınaq şorba")
        val kebab = product("Sınaq kabab")
        post("panel/bizlunch-save", mapOf("title_az" to "Nahar", "days" to "1,2,3,4,5,6,7", "courses" to """{"all":[{"items":[$kebab]}]}"""))
        val lunch = stub.records("bizlunch").last()["id"]
        try {
            setContent { MenuProductsScreen(ctx) }
            search("Sınaq")
            shown("Sınaq kabab")
            // Each row's "more" menu holds the delete; the list lists the soup first.
            repeat(2) {
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithContentDescription("Outlined.MoreVert").fetchSemanticsNodes().size == 2 - it }
                onAllNodesWithContentDescription("Outlined.MoreVert").onFirst().performClick()
                onNodeWithText("menu_delete_btn").performClick()
                onNodeWithText("menu_delete_btn").performClick()
                waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("menu_delete_confirm").fetchSemanticsNodes().isEmpty() }
            }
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
        onAllNodes(isToggleable()).onLast().performClick()
        shown("io_b_apply")
        type(1, "10")
        onNodeWithText("io_b_apply").performClick()
        waitUntil(timeoutMillis = 5_000) { rec(id)!!["price"] == "2.2" }
    }

    @Test fun `the products are exported as CSV`() = runComposeUiTest {
        val ctx = managerCtx()
        val id = product("Limonad", "3.5")
        val dir = Files.createTempDirectory("menu-export").toFile()
        saveFileChooser = { name -> dir.resolve(name) }
        try {
            setContent { MenuProductsScreen(ctx) }
            search("Limonad")
            onNodeWithText("mac_export").performClick()
            onNodeWithText("io_export_csv").performClick()
            val f = dir.resolve("acme-menu-1.csv")
            waitUntil(timeoutMillis = 5_000) { f.exists() }
            val lines = f.readLines()
            assertTrue(lines[0].trimStart('\uFEFF').startsWith("id,title_az,title_en"))
            assertTrue(lines.any { it.startsWith("$id,Limonad,") && ",3.5," in it })
        } finally { saveFileChooser = null }
    }
}
