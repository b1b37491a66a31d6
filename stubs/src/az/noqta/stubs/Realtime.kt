/*
 * Each WebSocket is paired with the branch_id of its upgrade request, and push sends only to that
 * branch's sockets. The loopback MockWebServer starts on a free port the first time url is called,
 * and sockets that close or fail are dropped from the list.
 */
package az.noqta.stubs

// Stands in for the back end's realtime feed: panel/rt-token hands out a WebSocket address on
// loopback, and each change to a branch's orders is pushed to that branch's sockets as
// "order_changed".

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

internal class Realtime {
    private val sockets = CopyOnWriteArrayList<Pair<String, WebSocket>>()
    private val server by lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    val branch = request.requestUrl?.queryParameter("branch_id").orEmpty()
                    return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) { sockets += branch to webSocket }
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { drop(webSocket) }
                        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { drop(webSocket) }
                    })
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }

    private fun drop(ws: WebSocket) = sockets.removeIf { it.second == ws }

    fun url(branch: String): String = "ws://127.0.0.1:${server.port}/rt?branch_id=$branch"

    fun push(branch: String, event: String) = sockets.filter { it.first == branch }.forEach { it.second.send(event) }
}

internal fun StubStore.realtimePaths(rt: Realtime) {
    on["panel/rt-token"] = { c -> mapOf("url" to rt.url(c.s("branch_id").ifBlank { c.who?.branchId?.toString().orEmpty() })) }
}
