// Stands in for a fiscal cash register on the LAN (the "smartone" provider of the fiscal settings),
// reached through the app's fiscal relay. It answers from what it was sent: GET /shift gives the
// shift state, POST /shift/open opens a shift, POST /receipt issues the next receipt number of the
// open shift (refused while the shift is closed), POST /drawer opens the drawer.
// Settings: address `nq.register.host` (default 10.213.0.2, the namespace side of stubs/netns-up.sh),
// port `nq.register.port` (default 8008).
package az.noqta.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class FiscalRegisterStub(host: String, port: Int = 0) : AutoCloseable {
    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(host, port), 0)
    val port: Int get() = server.address.port
    /** "METHOD /path body" of every request received. */
    val requests = CopyOnWriteArrayList<String>()
    var shiftOpen = false; private set
    var shiftNo = 0; private set
    var receiptNo = 0; private set
    var shiftTotalQep = 0L; private set

    init {
        server.createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            requests += "${ex.requestMethod} ${ex.requestURI.path} $body"
            val (code, answer) = synchronized(this) { answer(ex.requestURI.path, body) }
            val bytes = answer.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    private fun state() = JsonObject().apply {
        addProperty("shift_open", shiftOpen); addProperty("shift_no", shiftNo)
        addProperty("receipts", receiptNo); addProperty("total_qep", shiftTotalQep)
    }

    private fun answer(path: String, body: String): Pair<Int, JsonObject> = when (path) {
        "/shift" -> 200 to state()
        "/shift/open" -> { if (!shiftOpen) { shiftOpen = true; shiftNo++; receiptNo = 0; shiftTotalQep = 0 }; 200 to state() }
        "/shift/close" -> { shiftOpen = false; 200 to state() }
        "/receipt" -> if (!shiftOpen) 409 to JsonObject().apply { addProperty("error", "shift_closed") } else {
            val req = runCatching { gson.fromJson(body, JsonObject::class.java) }.getOrNull() ?: JsonObject()
            val amount = req.get("amount_qep")?.asLong ?: 0L
            receiptNo++
            shiftTotalQep += if (req.get("type")?.asString == "refund") -amount else amount
            200 to state().apply {
                addProperty("receipt_no", receiptNo)
                addProperty("fiscal_id", "SO$shiftNo-$receiptNo-${req.get("order_id")?.asString ?: ""}")
                addProperty("amount_qep", amount)
            }
        }
        "/drawer" -> 200 to JsonObject().apply { addProperty("ok", true) }
        else -> 404 to JsonObject().apply { addProperty("error", "unknown") }
    }

    override fun close() = server.stop(0)
}

fun main() {
    val stub = FiscalRegisterStub(
        System.getProperty("nq.register.host") ?: "10.213.0.2",
        System.getProperty("nq.register.port")?.toInt() ?: 8008,
    )
    println("fiscal register stand-in on ${System.getProperty("nq.register.host") ?: "10.213.0.2"}:${stub.port}")
}
