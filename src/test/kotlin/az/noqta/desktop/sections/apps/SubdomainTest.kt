/*
 * Exercises the apps section's subdomain and AI waiter screens and the waiter-call poller and
 * banners against the stub, checking effects through stub.records. Records persist between tests,
 * so the venue's site may already exist: siteMade creates it only when missing, and the first test
 * handles both the create form and the style form. Switch rows are pressed through tap, which
 * waits until the row is enabled again, so each press follows the answer to the previous one. The
 * QR test points saveFileChooser at a temporary directory and clears it in finally.
 */
package az.noqta.desktop.sections.apps

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.sections.menu.managerCtx
import az.noqta.desktop.sections.menu.post
import az.noqta.desktop.sections.menu.stub
import az.noqta.desktop.ui.kit.WaiterCallBanners
import az.noqta.desktop.ui.kit.WaiterCallPoller
import az.noqta.desktop.ui.kit.WaiterCalls
import az.noqta.desktop.ui.kit.saveFileChooser
import java.net.HttpURLConnection
import java.net.URL
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The online-menu site and the AI waiter, through the apps routes' screens, against the back-end stand-in. */
@OptIn(ExperimentalTestApi::class)
class SubdomainTest {
    /**
     * Both managerCtx and the owner sign-in below leave a session in AppState.
     */
    @AfterEach fun out() = runBlocking { AppState.logout() }

    /**
     * The newest site record, or null before any exists.
     */
    private fun site() = stub.records("subdomain").lastOrNull()
    /** The venue's site as the create form makes it, unless another job made it already. */
    private fun siteMade() { if (site() == null) post("panel/subdomain-create", mapOf("subdomain" to "bakucafe")) }
    /** Presses a switch's row once it takes presses again (its last change answered). */
    private fun ComposeUiTest.tap(label: String) {
        // Text and enabled are matched on the same node, so a row still waiting on its last save
        // is never pressed.
        waitUntil(timeoutMillis = 8_000) { onAllNodes(hasText(label) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        // Rows may sit below the visible area, so they are scrolled into view first.
        onNodeWithText(label).performScrollTo().performClick()
    }

    @Test fun `a subdomain is requested and the site's style is saved`() = runComposeUiTest {
        val ctx = managerCtx()
        setContent { appsRoutes.getValue("subdomain")(ctx) }
        fun has(t: String) = onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty()
        // Which button shows depends on whether the site already exists.
        waitUntil(timeoutMillis = 8_000) { has("subdomain_submit") || has("subdomain_style_save") }
        // Another job may already have made the venue's site; then it is the one styled below.
        if (has("subdomain_submit")) {
            // What is saved is bakucafe-1: lower-cased, with the underscore dropped.
            onNode(hasSetTextAction()).performTextInput("Baku_Cafe-1")
            onNodeWithText("subdomain_submit").performClick()
            waitUntil(timeoutMillis = 5_000) { stub.records("subdomain").lastOrNull()?.get("name") == "bakucafe-1" }
        }
        waitUntil(timeoutMillis = 5_000) { has("subdomain_style_save") }
        // Always a style other than the stored one among 1 to 3: stored 2 gives (2 % 3) + 1 = 3, 3
        // gives 1, 1 gives 2; reading through Double accepts both 2 and 2.0.
        val style = (stub.records("subdomain").last()["style"].toString().toDouble().toInt() % 3) + 1
        // onFirst, since the digit may appear in more than one node.
        onAllNodesWithText("$style").onFirst().performClick()
        onNodeWithText("subdomain_style_save").performClick()
        waitUntil(timeoutMillis = 5_000) { stub.records("subdomain").last()["style"].toString() == "$style" }
    }

    @Test fun `the site's switches are kept and a table's QR code is saved as PNG`() = runComposeUiTest {
        val ctx = managerCtx()
        siteMade()
        // A new table in branch 1, whose id is the newest table record.
        post("panel/table-create", mapOf("branch_id" to 1, "name" to "Masa 7"))
        val table = stub.records("table").last()["id"]
        val dir = Files.createTempDirectory("table-qr").toFile()
        // Returns a path in the temp directory for the suggested name, so no dialog opens.
        saveFileChooser = { dir.resolve(it) }
        // Bumping shown changes the key, which disposes the screen and composes it again so it
        // reloads from the stub.
        var shown by mutableStateOf(0)
        try {
            setContent { key(shown) { appsRoutes.getValue("subdomain")(ctx) } }
            // Each switch label with the site field it changes; the wait compares to the value
            // before the tap, so it holds whatever the field held.
            for ((label, field) in listOf("subdomain_cart_label" to "cart_off", "subdomain_cat_all_label" to "cat_all_off", "wcall_label" to "waiter_call")) {
                val was = site()!![field]
                tap(label)
                waitUntil(timeoutMillis = 5_000) { site()!![field] != was }
            }
            // The screen once more, loaded from what the stand-in kept: cart and all categories off, waiter call on.
            shown++
            waitForIdle()
            // Stored fields turned into switch on-states in screen order: cart and all-categories
            // show on when their off flag is not 1.
            val kept = site()!!.let { listOf(it["cart_off"] != 1, it["cat_all_off"] != 1, it["waiter_call"] == 1) }
            assertEquals(listOf(false, false, true), kept)
            waitUntil(timeoutMillis = 8_000) {
                // The reloaded toggles, read in composition order, must match the stored states
                // exactly.
                onAllNodes(isToggleable()).fetchSemanticsNodes().map { it.config[SemanticsProperties.ToggleableState] == ToggleableState.On } == kept
            }
            // The newest table's button: the class's other tests make tables of their own.
            waitUntil(timeoutMillis = 8_000) { onAllNodesWithText("mac_settings_save_png").fetchSemanticsNodes().isNotEmpty() }
            onAllNodesWithText("mac_settings_save_png").onLast().performScrollTo().performClick()
            val name = site()!!["name"]
            // The name the screen suggests is built from the site's name and the table id.
            val file = dir.resolve("$name-table-$table-qr.png")
            waitUntil(timeoutMillis = 5_000) { file.length() > 0 }
            val png = ImageIO.read(file)
            // All pixels as ARGB ints, the form RGBLuminanceSource takes.
            val px = png.getRGB(0, 0, png.width, png.height, null, 0, png.width)
            val text = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(png.width, png.height, px)))).text
            // The QR code holds the site's address with the table id as a query parameter.
            assertEquals("https://$name.menu-host.example/?table=$table", text)
        } finally { saveFileChooser = null }
    }

    @Test fun `a guest's call from a table shows as a banner`() = runComposeUiTest {
        // The owner at branch 2, whose table is the guest's (branch 1's tables are the QR job's).
        managerCtx()
        siteMade()
        runBlocking {
            AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "501112233", "password" to "owner123")).json)!!)
            // Owners sign in with no branch, so branch 2 is chosen explicitly.
            AppState.selectBranch(2, "Gənclik", "shop", "general")
        }
        post("panel/table-create", mapOf("branch_id" to 2, "name" to "Masa 9"))
        val table = stub.records("table").last()["id"]
        // Only the poller and the banners are composed, without any screen.
        setContent { WaiterCallPoller(); WaiterCallBanners() }
        // The guest's page calls without signing in. The poller shows only calls made after its first
        // look, so the guest calls again while none has shown.
        var last = 0L
        // Up to 40 seconds; with last at 0 the first call goes at once, then again every 4 seconds
        // until a banner shows.
        waitUntil(timeoutMillis = 40_000) {
            if (System.currentTimeMillis() - last > 4_000) {
                last = System.currentTimeMillis()
                // Form-encoded body naming the site, the table id and the kind of call.
                val form = "subdomain=${site()!!["name"]}&table=$table&kind=waiter"
                (URL(stub.url + "site/waiter-call").openConnection() as HttpURLConnection).run {
                    requestMethod = "POST"; doOutput = true
                    outputStream.use { it.write(form.toByteArray()) }
                    // The stub must accept each unauthenticated call.
                    assertEquals(200, responseCode)
                }
            }
            // Done when the poller holds a call for the table's name and a banner shows its
            // dismiss button.
            WaiterCalls.calls.any { it.table == "Masa 9" } && onAllNodesWithText("desk_wcall_dismiss").fetchSemanticsNodes().isNotEmpty()
        }
        // WaiterCalls is a shared object, so its calls are cleared before the test ends.
        WaiterCalls.dismissAll()
    }

    @Test fun `the AI waiter is turned on and off`() = runComposeUiTest {
        val ctx = managerCtx()
        siteMade()
        post("panel/menu-create", mapOf("branch_id" to 1, "title_az" to "Plov", "price" to "8"))
        setContent { appsRoutes.getValue("ai-waiter")(ctx) }
        // The first tap must store 1 and the second 0.
        for (on in listOf(1, 0)) {
            tap("ai_waiter_toggle_label")
            waitUntil(timeoutMillis = 5_000) { site()!!["ai_waiter_enabled"] == on }
        }
    }
}
