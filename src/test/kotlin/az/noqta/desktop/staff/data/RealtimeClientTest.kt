/*
 * Runs RealtimeClient.events against a MockWebServer that upgrades to a WebSocket, sends one
 * order_changed event and closes the socket. The flow yields hello on connect, then each event
 * name, then down when the socket drops, so taking three items gives exactly that sequence.
 */
package az.noqta.desktop.staff.data

import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RealtimeClientTest {
    @Test
    fun deliversEventsAndDownWhenTheSocketDrops() = MockWebServer().use { srv ->
        srv.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send("""{"event":"order_changed"}""")
                // The normal closure right after the event is what should make the client emit
                // down.
                webSocket.close(1000, "bye")
            }
        }))
        val got = runBlocking {
            // The URL is supplied through a lambda. take(3) ends collection after down, and the
            // 10-second timeout stops the test if the flow stalls.
            withTimeout(10_000) { RealtimeClient.events(5) { srv.url("/rt").toString() }.take(3).toList() }
        }
        assertEquals(listOf("hello", "order_changed", "down"), got)
    }
}
