package az.noqta.stubs

// Stands in for the cloud back end (mapi/*, panel/*, auth/*, shop/*, pass/*) on 127.0.0.1, for tests
// and local runs. It keeps what the app sends and answers from it (see StubStore.kt); only the
// accounts below, their branches and their staff records are seeded.
//
// Seeded accounts (phone = the 9-digit body, +994 in front; every form of it is accepted):
//   owner     501112233 / owner123                      both branches
//   owner     505556677 / owner123, OTP 123456          needs the OTP step (need_otp)
//   manager   502223344 / manager123, PIN 2222          employee, staff_role manager with full access, branch 1
//   employee  503334455 / waiter123,  PIN 3333, card 0003333  waiter, branch 1
//   branch    504445566 / branch123                     venue account of branch 1 with a PIN terminal
//   employee  506667788 / courier123, PIN 6666         courier, branch 1
// Branches: 1 "Mərkəz" (restaurant), 2 "Gənclik" (shop).
//
// Envelope: {"status":"success","result":..,"message":..} or {"status":"error","message":..,"code":..};
// a missing or unknown Bearer token on a guarded path gets HTTP 401.

import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** An error answer: the envelope's message and code, sent with [http]. */
class StubError(message: String, val code: String? = null, val http: Int = 200) : Exception(message)

/** An answer whose [extra] fields stand beside result at the envelope's root. */
class Root(val result: Any?, val extra: Map<String, Any?>)

/** An answer that sends the caller on to [to] (HTTP 302). */
class Redirect(val to: String)

/** One request: its path without the leading slash, query and form fields merged, and the caller; [files]: the bytes of its file parts by file name. */
class Call(val path: String, val method: String, val p: Map<String, Any?>, val who: Account?, val token: String?, val files: Map<String, ByteArray> = emptyMap()) {
    fun s(k: String): String = p[k]?.toString().orEmpty()
}

data class Account(
    val uid: Int, val phone: String, val password: String, val role: String, val name: String,
    val branchId: Int? = null, val staffRole: String = "", val employeeId: Int? = null,
    val pin: String? = null, val card: String? = null, val otp: String? = null, val pinTerminal: Boolean = false,
)

class BackendStub(val port: Int) {
    val url: String get() = "http://127.0.0.1:$port/"
    private var server: HttpServer? = null
    internal val store = StubStore(this)
    internal val accounts = ArrayList<Account>()
    internal val tokens = ConcurrentHashMap<String, Account>()
    private val gson = GsonBuilder().create()

    /** True: the listener is closed, so every call fails to connect (the back end is unreachable). */
    @Volatile var down: Boolean = false
        set(v) { field = v; if (v) close() else if (server == null && started) listen() }
    @Volatile private var started = false

    // ── plan (panel/plan-info) ──
    @Volatile private var loyaltyOnly = false
    private val locks = ConcurrentHashMap<String, MutableMap<String, String>>()

    fun planLoyaltyOnly(on: Boolean) { loyaltyOnly = on }
    /** Locks [key] of [kind] (tabs, sections, actions, pages, buttons) behind plan [need]. */
    fun planLock(kind: String, key: String, need: String) { locks.getOrPut(kind) { ConcurrentHashMap() }[key] = need }
    fun resetPlan() { loyaltyOnly = false; locks.clear() }
    internal fun planKey(): String? = if (loyaltyOnly) null else "max"
    internal fun planInfo(): Map<String, Any?> = if (loyaltyOnly) mapOf("loyalty_only" to true) else mapOf(
        "plan" to planKey(), "level" to TIERS.size, "name" to "Max", "free" to false,
        "locks" to listOf("tabs", "sections", "actions", "pages", "buttons").associateWith { locks[it].orEmpty() } + ("hide" to emptyList<String>()),
        "tiers" to TIERS.map { mapOf("key" to it, "name" to it.replaceFirstChar(Char::uppercase)) },
    )

    /** Publishes [version] of [app] with its installer at [url]; app-update offers the last one published. */
    fun offerUpdate(app: String, version: String, url: String = "${this.url}media/$app-$version.msi") =
        synchronized(store) { store.add("release", mapOf("app" to app, "version" to version, "url" to url)) }

    /** What was stored under [resource] (e.g. "order", "guest", "table"), as copies. */
    fun records(resource: String): List<Map<String, Any?>> = store.snapshot(resource)

    fun start(): BackendStub = apply { if (accounts.isEmpty()) seedAccounts(); started = true; if (!down) listen() }
    fun stop() { started = false; close() }

    private fun listen() = synchronized(this) {
        if (server != null) return
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            executor = Executors.newCachedThreadPool { r -> Thread(r, "backend-stub").apply { isDaemon = true } }
            createContext("/") { ex -> try { serve(ex) } finally { ex.close() } }
            start()
        }
    }

    private fun close() = synchronized(this) { server?.stop(0); server = null }

    internal fun seedAccounts() {
        store.seed("branch", mapOf("id" to 1, "title" to "Mərkəz", "address" to "Nizami küç. 1", "business_type" to "restaurant"))
        store.seed("branch", mapOf("id" to 2, "title" to "Gənclik", "address" to "Atatürk pr. 5", "business_type" to "shop", "shop_kind" to "general"))
        accounts += Account(1, "501112233", "owner123", "owner", "Owner")
        accounts += Account(2, "505556677", "owner123", "owner", "Owner OTP", otp = "123456")
        accounts += Account(3, "502223344", "manager123", "employee", "Manager", 1, "manager", 1, pin = "2222")
        accounts += Account(4, "503334455", "waiter123", "employee", "Waiter", 1, "waiter", 2, pin = "3333", card = "0003333")
        accounts += Account(5, "504445566", "branch123", "branch", "Mərkəz", 1, pinTerminal = true)
        accounts += Account(6, "506667788", "courier123", "employee", "Courier", 1, "courier", 3, pin = "6666")
        accounts.filter { it.employeeId != null }.forEach {
            store.seed("employee", mapOf("id" to it.employeeId, "name" to it.name, "position" to it.staffRole,
                "phone" to "+994${it.phone}", "role" to it.staffRole, "has_login" to true, "branch_id" to it.branchId,
                "full_access" to (it.staffRole == "manager")))
        }
    }

    // ── HTTP ──
    private fun serve(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        val p = LinkedHashMap<String, Any?>()
        form(ex.requestURI.rawQuery.orEmpty(), p)
        val body = ex.requestBody.readBytes()
        val type = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        val files = HashMap<String, ByteArray>()
        if (type.startsWith("multipart/")) multipart(body, type.substringAfter("boundary=").trim('"'), p, files)
        else form(String(body, Charsets.UTF_8), p)
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.ifBlank { null }
        val who = token?.let { tokens[it] }
        val (http, out) = try {
            if (who == null && path !in PUBLIC) throw StubError("Unauthorized", "auth", 401)
            200 to envelope(true, synchronized(store) { store.route(Call(path, ex.requestMethod, p, who, token, files)) }, null, null)
        } catch (e: StubError) {
            e.http to envelope(false, null, e.message, e.code)
        } catch (e: Exception) {
            500 to envelope(false, null, e.toString(), "stub_error")
        }
        ((out as? Map<*, *>)?.get("result") as? Redirect)?.let { r ->
            ex.responseHeaders.add("Location", r.to)
            ex.sendResponseHeaders(302, -1)
            return
        }
        // A path that answers with bytes (a file) sends them as they are, without the envelope.
        val raw = ((out as? Map<*, *>)?.get("result") as? ByteArray)
        val bytes = raw ?: gson.toJson(out).toByteArray()
        ex.responseHeaders.add("Content-Type", if (raw != null) "application/octet-stream" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(http, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun envelope(ok: Boolean, result: Any?, message: String?, code: String?): Map<String, Any?> =
        if (result is Root) envelope(ok, result.result, message, code) + result.extra
        else if (ok) mapOf("status" to "success", "result" to result, "message" to message)
        else mapOf("status" to "error", "message" to message, "code" to code)

    companion object {
        const val MSG_BAD_LOGIN = "Wrong phone or password"
        val TIERS = listOf("start", "pro", "max")
        private val PUBLIC = setOf("mapi/login", "mapi/pin-login", "auth/login", "auth/login/verify", "app-update", "site/waiter-call", "pass/download", "pass/download-google", "pass/google", "tg/link")
        @Volatile private var one: BackendStub? = null

        /** The one stand-in of this JVM, at system property `stub.port` (default 18088). */
        @Synchronized fun shared(): BackendStub =
            one ?: BackendStub(System.getProperty("stub.port")?.toIntOrNull() ?: 18088).start().also { one = it }

        /** `key=v&k[]=a&k[]=b` into [p]; `k[]` gathers a list under `k`. */
        private fun form(text: String, p: MutableMap<String, Any?>) = text.split('&').filter { it.isNotEmpty() }.forEach {
            val k = URLDecoder.decode(it.substringBefore('='), "UTF-8")
            val v = URLDecoder.decode(it.substringAfter('=', ""), "UTF-8")
            put(p, k, v)
        }

        @Suppress("UNCHECKED_CAST")
        private fun put(p: MutableMap<String, Any?>, k: String, v: String) {
            if (k.endsWith("[]")) (p.getOrPut(k.removeSuffix("[]")) { ArrayList<String>() } as MutableList<String>) += v
            else p[k] = v
        }

        /** Text parts as fields; a file part is kept as its file name, its bytes in [files] by that name. */
        private fun multipart(body: ByteArray, boundary: String, p: MutableMap<String, Any?>, files: MutableMap<String, ByteArray>) =
            String(body, Charsets.ISO_8859_1).split("--$boundary").forEach { part ->
                val head = part.substringBefore("\r\n\r\n", "")
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                val value = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                if (file != null) files[file] = value.toByteArray(Charsets.ISO_8859_1)
                put(p, name, file ?: String(value.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
            }
    }
}

/** Starts the stand-in at `stub.port` / env `NQ_STUB_PORT` (default 8088) and blocks. */
fun main() {
    val port = System.getProperty("stub.port")?.toIntOrNull() ?: System.getenv("NQ_STUB_PORT")?.toIntOrNull() ?: 8088
    val stub = BackendStub(port).start()
    // -Dstub.release=<version>: a newer staff build is on offer, so the app shows its update banner.
    System.getProperty("stub.release")?.let { stub.offerUpdate("staff", it) }
    // -Dstub.loyaltyOnly=true: the business is on the loyalty-only plan.
    stub.planLoyaltyOnly(System.getProperty("stub.loyaltyOnly") == "true")
    println("Back-end stand-in at ${stub.url} — accounts: " + stub.accounts.joinToString { "${it.role} ${it.phone}/${it.password}" })
    Thread.currentThread().join()
}

internal fun newToken(): String = UUID.randomUUID().toString().replace("-", "")
