/*
 * Checks two behaviours of StaffNet.client through raw OkHttp calls. First, a response carrying
 * plan_required sets PlanStore.prompt. Second, a read answered once is served again from
 * OfflineCache after the server stops, with the response message set to offline copy.
 */
package az.noqta.desktop.staff.data

import az.noqta.desktop.core.OfflineCache
import az.noqta.desktop.core.PlanStore
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

class StaffNetTest {
    /**
     * Executes synchronously and returns the status message together with the body text, closing
     * the response through use.
     */
    private fun get(url: String) = StaffNet.client.newCall(Request.Builder().url(url).build()).execute()
        .use { it.message to it.body!!.string() }

    @Test
    fun planRequiredAnswerRaisesThePlanPrompt() = MockWebServer().use { srv ->
        srv.enqueue(MockResponse().setHeader("Content-Type", "application/json")
            .setBody("""{"status":"error","plan_required":"pro","message":"Pro needed"}"""))
        get(srv.url("/panel/menu-list").toString())
        assertNotNull(PlanStore.prompt)
    }

    @Test
    fun cachedReadIsServedWhileTheBackEndIsDown() {
        OfflineCache.setScope("owner-1") // set at sign-in; nothing is cached without it
        val srv = MockWebServer()
        val body = """{"status":"success","result":[{"id":"t1","name":"A1"}]}"""
        srv.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody(body))
        val url = srv.url("/panel/table-list?branch_id=3").toString()
        assertEquals(body, get(url).second)
        // Once the server is shut down the URL is unreachable, so the second answer can only come
        // from the cache, which marks it by its message.
        srv.shutdown()
        assertEquals("offline copy" to body, get(url))
    }
}
