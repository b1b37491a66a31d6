/*
 * Checks that StaffNet.client sends some requests to the branch's hub instead of the host they
 * were built for. Two MockWebServers answer with their own name, and the hub one also answers
 * /hub/ping with branch 7. HubLocator is pointed at the hub and given branch 7. Once it reports
 * the hub reachable, branch-7 order and hall reads come back from the hub, while agent history
 * still goes to the cloud server.
 */
package az.noqta.desktop.staff.hub

import az.noqta.desktop.staff.data.StaffNet
import okhttp3.Request
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class HubRoutingTest {
    private fun server(name: String) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            // Any path other than /hub/ping answers success with the server's name as the result.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                if (request.path == "/hub/ping") """{"status":"success","result":{"branch_id":7}}"""
                else """{"status":"success","result":"$name"}""",
            )
        }
    }

    @Test
    fun onlyTheHubsPathsGoToTheHub() {
        val hub = server("hub"); val cloud = server("cloud")
        HubLocator.ownHub = { "127.0.0.1:${hub.port}" }
        HubLocator.setBranch(7)
        val until = System.currentTimeMillis() + 5_000
        // Waits up to 5 seconds for the hub to become reachable. The loop doesn't fail on timeout;
        // the asserts below do.
        while (!HubLocator.reachable.value && System.currentTimeMillis() < until) Thread.sleep(20)
        fun via(path: String) = StaffNet.client.newCall(Request.Builder().url(cloud.url(path)).build())
            .execute().use { it.body!!.string().substringAfter("\"result\":\"").substringBefore('"') }
        assertEquals("hub", via("/panel/order-list?branch_id=7"))
        assertEquals("hub", via("/panel/hall-info?branch_id=7"))
        assertEquals("cloud", via("/panel/agent-history"))
        // Clears the branch so later requests are not routed to a hub.
        HubLocator.setBranch(null)
        hub.shutdown(); cloud.shutdown()
    }
}
