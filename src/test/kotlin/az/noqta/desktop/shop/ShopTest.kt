/*
 * Checks that an owner who selects a shop-type branch sees a wholesale item in the business shell,
 * and that its page has a button opening the shop panel's address. The owner signs in through the
 * menu section's post helper, the session goes into AppState, and Shell is composed from it.
 * Opening a web address goes through webOpener, which the test swaps for a recorder. The recorder
 * and the session are reset after each test.
 */
package az.noqta.desktop.shop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.sections.menu.post
import az.noqta.desktop.sections.menu.stub
import az.noqta.desktop.ui.kit.webOpener
import az.noqta.desktop.ui.shell.Shell
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The shop branch's own item of the business shell, against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class ShopTest {
    /**
     * Clears webOpener and logs out after each test, so neither the recorder nor the signed-in
     * session carries into other tests that share AppState.
     */
    @AfterEach fun out() { webOpener = null; runBlocking { AppState.logout() } }

    @Test fun `in a shop branch the shop item opens the wholesale panel's address`() = runComposeUiTest {
        // Only reads stub, so that it is initialized before the login post goes out.
        stub.hashCode()
        AppState.set(AppState.parseIdentity(post("mapi/login", mapOf("phone" to "501112233", "password" to "owner123")).json)!!)
        // Branch 2 is selected with type shop, the case in which the shell is expected to show the
        // wholesale item.
        AppState.selectBranch(2, "Gənclik", "shop", "general")
        val opened = ArrayList<String>()
        // Records each address instead of opening it, so the test can check what would have
        // opened.
        webOpener = { opened += it }
        setContent { Shell(AppState.session!!) }
        val shop = hasText("desk_shop_wholesale") and hasClickAction()
        // The matcher needs both the desk_shop_wholesale text and a click action. It is polled for
        // up to 8 seconds while the shell fills in its items.
        waitUntil(timeoutMillis = 8_000) { onAllNodes(shop).fetchSemanticsNodes().isNotEmpty() }
        onAllNodes(shop).onFirst().performClick()
        // The item's page: its one button opens the panel.
        waitUntil(timeoutMillis = 5_000) { onAllNodes(shop).fetchSemanticsNodes().size == 2 }
        onAllNodes(shop).onLast().performClick()
        // Exactly one address was opened: the API base followed by panel/shop.
        assertEquals(listOf("${Api.BASE}panel/shop"), opened)
    }
}
