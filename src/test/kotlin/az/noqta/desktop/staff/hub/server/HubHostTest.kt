/*
 * Runs HubHost on this machine as branch 1's hub over the BackendStub and uses it the way a
 * waiter's desktop would. The owner starts the hub, and it mirrors the menu into its kv file. A
 * waiter finds the hub through HubLocator and makes one online call. With the back end down, the
 * waiter then creates an order that the hub answers with an h-prefixed id, and the hub syncs it
 * once the back end is back. The other tests check the hub's token rules on its local port.
 */
package az.noqta.desktop.staff.hub.server

import az.noqta.desktop.core.Api
import az.noqta.desktop.staff.data.ApiResult
import az.noqta.desktop.core.AppDirs
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.Prefs
import az.noqta.desktop.core.Session
import az.noqta.desktop.staff.data.StaffNet
import az.noqta.desktop.staff.hub.HubLocator
import az.noqta.stubs.BackendStub
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** This PC as branch 1's hub, over the stand-in; a second desktop (a waiter) reaches it through HubLocator. */
class HubHostTest {
    private val stub = BackendStub.shared()

    /**
     * Returns the parsed session without putting it into AppState.
     */
    private fun signIn(phone: String, password: String): Session = runBlocking {
        AppState.parseIdentity(Api.post("mapi/login", mapOf("phone" to phone, "password" to password)).json)!!
    }

    /**
     * Polls cond every 50 ms and fails naming what after 20 seconds.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        val until = System.currentTimeMillis() + 20_000
        while (!cond()) { check(System.currentTimeMillis() < until) { "waited in vain: $what" }; Thread.sleep(50) }
    }

    /**
     * A plain OkHttpClient goes straight to the hub's local port, outside StaffNet's routing. The
     * bearer header is added only when a token is given.
     */
    private fun hub(path: String, token: String?) = OkHttpClient().newCall(Request.Builder().url("http://127.0.0.1:8765/$path")
        .apply { token?.let { header("Authorization", "Bearer $it") } }.build()).execute().use { JSONObject(it.body!!.string()) }

    /**
     * Puts the back end back up, stops the hub, and clears the branch and token, so no state leaks
     * into the next test.
     */
    @AfterEach fun off() { stub.down = false; HubHost.stop(); HubLocator.setBranch(null); Api.token = null }

    @Test
    fun anOrderTakenOfflineThroughTheHubReachesTheBackEndOnceItIsUp() {
        val owner = signIn("501112233", "owner123")
        Api.token = owner.token
        val tea = runBlocking { Api.post("panel/menu-create", mapOf("branch_id" to 1, "title_az" to "Çay", "price" to "2.5")) }
            .json.asJsonObject["id"].asInt
        // If start returns false, the failure message shows the hub's state.
        assertTrue(HubHost.start(owner, 1)) { "${HubHost.state.value}" }
        val kv = File(AppDirs.data, "hub/kv.json")
        // The menu-list cache key appearing in hub/kv.json under the data dir means the menu was
        // mirrored before the back end goes down.
        waitFor("menu mirrored") { kv.isFile && "\"cache:panel/menu-list\"" in kv.readText() }

        Api.token = signIn("503334455", "waiter123").token
        HubLocator.setBranch(1)
        waitFor("hub found") { HubLocator.reachable.value }
        // The waiter's token replaces the owner's, as on a second desktop, and branch 1's hub must
        // resolve to the loopback host.
        assertEquals("127.0.0.1", HubLocator.current()!!.host)
        runBlocking { StaffNet.repository.menuList("1") } // online: the hub learns the waiter's token

        stub.down = true
        val table = "T${System.nanoTime() % 100000}"
        // Only the menu id and qty 2 are sent, so the title and price have to come from the hub's
        // mirrored menu.
        val made = runBlocking { StaffNet.repository.orderCreateManual("1", table, null, null, """[{"id":$tea,"qty":2}]""") }
        val id = (made as ApiResult.Success).data.id
        // The h prefix marks an id the hub issued itself while the back end was down.
        assertTrue(id.startsWith("h"), id)

        stub.down = false
        waitFor("order synced") { stub.records("order").any { it["name"] == table } }
        val o = stub.records("order").first { it["name"] == table }
        // The back-end record keeps the hub's id without the h as hub_uuid. 2 × 2.5 gives a total
        // of 5.0, and the single line is titled from the menu.
        assertEquals(id.removePrefix("h"), o["hub_uuid"])
        assertEquals(5.0, o["total"])
        assertEquals("Çay", (o["items"] as List<*>).filterIsInstance<Map<*, *>>().single()["title"])
    }

    @Test
    fun pingAnswersWithoutTokenOtherPathsRefuseAWrongOne() {
        val owner = signIn("501112233", "owner123")
        assertTrue(HubHost.start(owner, 1)) { "${HubHost.state.value}" }
        // ping answers without a token and reports branch 1.
        val ping = hub("hub/ping", null)
        assertEquals("success", ping.getString("status"))
        assertEquals(1, ping.getJSONObject("result").getInt("branch_id"))
        // A panel path rejects a bad token, and hub/hello rejects a missing one but accepts the
        // owner's.
        assertEquals("error", hub("panel/order-list", "not-a-token").getString("status"))
        assertEquals("error", hub("hub/hello", null).getString("status"))
        assertEquals("success", hub("hub/hello", owner.token).getString("status"))
    }

    @Test
    fun anOwnerWorksThroughAHubAManagerStarted() {
        Prefs.put("hub_uid", 0) // the hub starts afresh: no owner a store of an earlier run confirmed
        assertTrue(HubHost.start(signIn("502223344", "manager123"), 1)) { "${HubHost.state.value}" }
        // The hub was started by a manager, yet the owner's token is still accepted by hub/hello.
        assertEquals("success", hub("hub/hello", signIn("501112233", "owner123").token).getString("status"))
    }
}
