/*
 * UI tests for the settings routes. Each test seeds data through Api posts, shows one route from
 * settingsRoutes with the owner's Ctx for branch 1, drives it through semantics actions, and
 * checks the records in BackendStub's shared store. owner() signs in before each test and out()
 * stops HubHost and signs out after it, so every test starts signed in and leaves no session. The
 * waits poll for up to 8 seconds and fail the test on timeout. Presses go through the click
 * semantics action rather than pointer input, so rows past the window's edge still respond.
 */
package az.noqta.desktop.sections.settings

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppState
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.staff.hub.server.HubHost
import az.noqta.stubs.BackendStub
import az.noqta.stubs.totp
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The settings section's jobs, each through its route's screen against the back-end stand-in (as the owner). */
@OptIn(ExperimentalTestApi::class)
class SettingsJobsTest {
    /**
     * The test reads the stub's records directly to check what the screens saved.
     */
    private val stub = BackendStub.shared()
    private lateinit var ctx: Ctx

    /**
     * Signs in as the owner before each test; the Ctx gets branch 1 and an empty third argument.
     */
    @BeforeEach fun owner() = runBlocking {
        AppState.set(AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to "501112233", "password" to "owner123")).json))
        ctx = Ctx(AppState.session!!, 1, "")
    }

    /**
     * Runs after every test, whether or not the test started the hub, so a hub or session never
     * carries over into the next test.
     */
    @AfterEach fun out() = runBlocking { HubHost.stop(); AppState.logout() }

    /**
     * getValue throws for a key that settingsRoutes lacks.
     */
    private fun ComposeUiTest.route(key: String) = setContent { settingsRoutes.getValue(key)(ctx) }
    private fun ComposeUiTest.seen(text: String) =
        waitUntil(timeoutMillis = 8_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun ComposeUiTest.until(ok: () -> Boolean) = waitUntil(timeoutMillis = 8_000, condition = ok)
    /** Scrolls [n] into view when it stands in a scrolled column. */
    private fun shown(n: SemanticsNodeInteraction) = n.apply { runCatching { performScrollTo() } }
    /** Presses the node by its click action (rows may run past the test window's edge). */
    private fun SemanticsNodeInteraction.press() = performSemanticsAction(SemanticsActions.OnClick)
    private fun ComposeUiTest.click(text: String) { seen(text); shown(onAllNodesWithText(text).onFirst()).press() }
    /**
     * [i] counts every text-editable node on screen in tree order, e.g. on the venue route index 1
     * is the address field and index 2 the phone field.
     */
    private fun ComposeUiTest.type(i: Int, text: String) = shown(onAllNodes(hasSetTextAction())[i]).performTextReplacement(text)
    private fun post(path: String, form: Map<String, Any?>) = runBlocking { Api.post(path, form).json }
    /**
     * Ids are compared as strings; unlike stored in the POS kit, the first match is taken and
     * duplicates are allowed.
     */
    private fun rec(res: String, id: Any?) = stub.records(res).first { it["id"].toString() == id.toString() }
    /** Pairs a terminal with branch 1; its id. */
    private fun pair(name: String) = post("mapi/terminal-register", mapOf("branch_id" to 1, "name" to name, "device_name" to "PC $name", "platform" to "windows"))
        .asJsonObject["terminal"].asJsonObject["id"].asInt
    /** The [text] button on the row of the text [row]. */
    private fun ComposeUiTest.beside(row: String, text: String): SemanticsNodeInteraction {
        // The vertical centre of the first node showing the row's text.
        val y = onAllNodesWithText(row).onFirst().fetchSemanticsNode().boundsInRoot.center.y
        val all = onAllNodesWithText(text)
        // Picks the first [text] node whose centre is within 40 px of the row's, e.g. a row at
        // y=300 matches a button at 310, but not one at 345.
        return all[all.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 40f }]
    }

    @Test fun `the plan page shows the plan and releases a device seat`() = runComposeUiTest {
        val id = pair("Kassa P")
        route("plan")
        seen("Kassa P")
        seen("Max")
        // Pressing the row's button adds a second "plan_dev_release" node for the confirmation;
        // the last one is pressed once it shows up.
        beside("Kassa P", "plan_dev_release").press()
        until { onAllNodesWithText("plan_dev_release").fetchSemanticsNodes().size > 1 }
        onAllNodesWithText("plan_dev_release").onLast().press()
        until { rec("terminal", id)["revoked"] == true }
    }

    @Test fun `the venue's address and phone are edited`() = runComposeUiTest {
        route("venue")
        seen("Mərkəz")
        type(1, "Füzuli küç. 9"); type(2, "+994125550000")
        click("branch_save_btn")
        // Waits for the phone first, then checks the address, which is saved in the same branch
        // record.
        until { rec("branch", 1)["phone"] == "+994125550000" }
        assertEquals("Füzuli küç. 9", rec("branch", 1)["address"])
    }

    @Test fun `the region is switched to another country with its currency`() = runComposeUiTest {
        route("region")
        click("rg_c_AZ")
        click("rg_c_GE")
        click("ts_save")
        // The newest region record must hold GE, and the next line checks that its currency
        // follows the country.
        until { stub.records("region").lastOrNull()?.get("country") == "GE" }
        assertEquals("GEL", stub.records("region").last()["currency"])
    }

    @Test fun `order types keep a new delivery zone`() = runComposeUiTest {
        route("ordertypes")
        seen("dz_add")
        click("dz_add")
        // Three inputs of each type card come first (dine-in, pickup, delivery), then the zone's.
        type(9, "Nərimanov"); type(12, "3")
        click("ot_save")
        // branch_id is stored as the string "1", so the match uses a string.
        until { stub.records("ordertype-config").any { it["branch_id"] == "1" } }
        // single() fails unless the delivery type of the latest branch 1 config holds exactly one
        // zone.
        val zone = (stub.records("ordertype-config").last { it["branch_id"] == "1" }["types"] as Map<*, *>)
            .let { (it["delivery"] as Map<*, *>)["zones"] as List<*> }.single() as Map<*, *>
        // The typed "3" comes back as the number 3.0.
        assertEquals("Nərimanov" to 3.0, zone["name_az"] to zone["price"])
        seen("Nərimanov")
    }

    @Test fun `owner alerts are saved`() = runComposeUiTest {
        route("owneralerts")
        seen("oa_ev_shift")
        click("oa_ev_shift")
        click("ts_save")
        // ev_shift is kept as the string "1".
        until { stub.records("owner-notify").lastOrNull()?.get("ev_shift") == "1" }
    }

    @Test fun `owner alerts are linked to Telegram through the link's page, then unlinked`() = runComposeUiTest {
        route("owneralerts")
        click("oa_tg_link")
        // Pressing link creates a tg-link record whose code the next step uses.
        until { stub.records("tg-link").isNotEmpty() }
        // What the browser does with the opened link.
        java.net.URI(stub.url + "tg/link?code=" + stub.records("tg-link").last()["code"]).toURL().readText()
        // Gets a longer limit than the 8 second helpers, since the screen must notice the link
        // made through the page.
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText("oa_tg_unlink").fetchSemanticsNodes().isNotEmpty() }
        click("oa_tg_unlink")
        seen("oa_tg_link")
        // Unlinking leaves tg_chat_id null in the latest owner-notify record.
        assertEquals(null, stub.records("owner-notify").last()["tg_chat_id"])
    }

    @Test fun `two-factor sign-in is enabled with a code, refuses a wrong one and is disabled`() = runComposeUiTest {
        route("twofa")
        seen("twofa_enable")
        click("twofa_enable")
        seen("twofa_confirm")
        // Reads the pending secret of user 1 so the test can compute valid codes with totp.
        val secret = stub.records("twofa").first { it["uid"] == 1 }["pending"].toString()
        // A code that totp did not produce must be refused with "Wrong code".
        type(0, "12345"); click("twofa_confirm")
        seen("Wrong code")
        type(0, totp(secret)); click("twofa_confirm")
        seen("twofa_recovery_title")
        // The recovery dialog must be closed before the disable button is reached.
        click("OK")
        seen("twofa_disable")
        // Disabling also needs a current code from the same secret.
        type(0, totp(secret)); click("twofa_disable")
        seen("twofa_enable")
        assertEquals(false, stub.records("twofa").first { it["uid"] == 1 }["enabled"])
    }

    @Test fun `a terminal is renamed, then revoked`() = runComposeUiTest {
        val id = pair("Kassa T")
        route("terminals")
        seen("PC Kassa T")
        // Targets the editable field that holds the terminal's current name.
        onNode(hasSetTextAction() and hasText("Kassa T")).performTextReplacement("Bar")
        // Combined with isEnabled, the matcher finds the one ts_save node that can be pressed,
        // since onNode needs exactly one match.
        onNode(hasText("ts_save") and isEnabled()).press()
        until { rec("terminal", id)["name"] == "Bar" }
        // Waits until the reloaded list shows the new name in a field.
        until { onAllNodes(hasSetTextAction() and hasText("Bar")).fetchSemanticsNodes().isNotEmpty() }
        // The list reloads after the rename: the row's button, then the confirm, as they show.
        until {
            // Both presses are wrapped, because during the reload either node may be missing; the
            // loop tries again until the terminal is revoked.
            runCatching { beside("PC Kassa T", "term_revoke").press() }
            runCatching { onAllNodesWithText("term_revoke").onLast().press() }
            rec("terminal", id)["revoked"] == true
        }
    }

    @Test fun `the sync journal lists a hub edit that lost to a later cloud one`() = runComposeUiTest {
        val id = post("panel/order-create-manual", mapOf("branch_id" to 1, "table" to "7", "items" to """[{"title":"Çay","price":"2","qty":1}]"""))
            .asJsonObject["id"].asInt
        // Each push sets status with a per-field timestamp ts and base 0.
        fun push(uuid: String, status: String, ts: Long) = post("panel/hub-sync", mapOf("branch_id" to 1,
            "push" to """[{"uuid":"$uuid","cloud_id":$id,"fields":{"status":"$status"},"ts":{"status":$ts},"base":{"status":0}}]"""))
        push("hub-a", "ready", 2000)
        // The second edit has the older timestamp (1000 < 2000), so "ready" from hub-a stays on
        // the order and "served" ends up in the journal.
        push("hub-b", "served", 1000)
        route("syncjournal")
        seen("served")
        // The journal lists "served", but the order keeps "ready".
        assertEquals("ready", rec("order", id)["status"])
    }

    @Test fun `monitoring lists a reported error and resolves it`() = runComposeUiTest {
        val id = post("panel/monitor-create", mapOf("source" to "js", "level" to "error", "message" to "TypeError: cart is undefined"))
            .asJsonObject["id"].asInt
        route("monitoring")
        seen("TypeError: cart is undefined")
        click("mon_resolve")
        // resolved is stored as the integer 1.
        until { rec("monitor", id)["resolved"] == 1 }
    }

    @Test fun `the tech route opens the staff tech menu`() = runComposeUiTest {
        route("tech")
        seen("tech_printers")
    }

    @Test fun `the hall map gets a zone and a table, and a table is deleted`() = runComposeUiTest {
        route("hallmap")
        seen("hallmap_add_zone")
        click("hallmap_add_zone")
        // The last editable node is the new zone's name input.
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Terras")
        // The last "hallmap_add_zone" node is the one that confirms the new zone.
        onAllNodesWithText("hallmap_add_zone").onLast().press()
        click("hallmap_add_table")
        until { stub.records("table").any { it["zone"] == "Terras" } }
        // The newest Terras table's id, used to check that it is deleted.
        val id = stub.records("table").last { it["zone"] == "Terras" }["id"]
        click("hallmap_delete_table")
        until { onAllNodesWithText("hallmap_delete_table").fetchSemanticsNodes().size > 1 }
        // Deleting asks for confirmation; the last matching node is the confirm button.
        onAllNodesWithText("hallmap_delete_table").onLast().press()
        until { stub.records("table").none { it["id"] == id } }
    }

    @Test fun `the receipt template is saved, with its preview`() = runComposeUiTest {
        route("receipts")
        seen("rc_header")
        type(0, "Xoş gəlmisiniz")
        // The field and the preview's line.
        until { onAllNodesWithText("Xoş gəlmisiniz").fetchSemanticsNodes().size == 2 }
        click("ot_save")
        // The record must have both the typed header and the kind "receipt".
        until { stub.records("receipt_template").any { it["header"] == "Xoş gəlmisiniz" && it["kind"] == "receipt" } }
    }
}
