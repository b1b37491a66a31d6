/*
 * events loops for as long as it is collected. Each round resolves a socket URL for the branch,
 * passes on that socket's events until the connection ends, emits "down", waits RETRY_MS and tries
 * again. With a null branch, or a null URL, each round only emits "down" and waits. socket bridges
 * OkHttp's listener callbacks into a flow that ends when the connection closes or fails. name
 * turns each text frame into an event name, or null to skip the frame.
 */
package az.noqta.desktop.staff.data

import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * A branch's live event feed over a WebSocket whose URL comes from `panel/rt-token`.
 * Emits "hello" on each (re)connect, then each event's name (a text frame: the name itself or
 * `{"event": name}`), and "down" whenever the feed is unavailable; it reconnects on its own.
 */
object RealtimeClient {
    /**
     * The wait between rounds, after a failed resolve as well as after a connection that ended.
     */
    private const val RETRY_MS = 5_000L

    private val client: OkHttpClient by lazy {
        // Pings every 20 seconds keep an idle connection alive and expose a dead one. A read
        // timeout of 0 means a quiet feed is never dropped for silence.
        OkHttpClient.Builder().pingInterval(20, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).build()
    }

    fun events(
        branchId: Int?,
        url: suspend (Int) -> String? = { StaffNet.repository.rtTokenUrl(it) },
    ): Flow<String> = flow {
        while (true) {
            // The URL is asked for again on every round, so each reconnect gets a fresh answer
            // from url.
            val u = branchId?.let { url(it) }
            // emitAll suspends until this connection's flow completes, and only then is "down"
            // emitted.
            if (u != null) emitAll(socket(u))
            emit("down")
            delay(RETRY_MS)
        }
    }

    /** One connection: completes when the socket closes or fails. */
    private fun socket(url: String): Flow<String> = callbackFlow {
        val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            // trySend does not suspend inside the callback. If a value cannot be queued, it is
            // dropped.
            override fun onOpen(webSocket: WebSocket, response: Response) { trySend("hello") }
            override fun onMessage(webSocket: WebSocket, text: String) { name(text)?.let { trySend(it) } }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                // When the server starts closing, the socket answers with code 1000 and closes the
                // channel, which ends this connection's flow.
                webSocket.close(1000, null); channel.close()
            }
            // A failure closes the channel in the same way, so the loop in events moves on to
            // "down".
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { channel.close() }
        })
        // awaitClose keeps the callbackFlow open until the channel closes or the collector
        // cancels. ws.cancel then releases the socket.
        awaitClose { ws.cancel() }
    }

    private fun name(text: String): String? {
        val t = text.trim()
        // Text that does not start with "{" is the event name itself, trimmed. A blank frame gives
        // null and is skipped.
        if (!t.startsWith("{")) return t.ifEmpty { null }
        // {"event":"order"} gives "order". Invalid JSON, a non-object, or a missing or non-string
        // "event" makes the call throw, runCatching turns that into null, and the frame is
        // skipped.
        return runCatching { JsonParser.parseString(t).asJsonObject.get("event").asString }.getOrNull()
    }
}
