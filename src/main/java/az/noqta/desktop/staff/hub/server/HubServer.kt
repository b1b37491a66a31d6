package az.noqta.desktop.staff.hub.server

import az.noqta.desktop.core.Backend
import az.noqta.desktop.staff.hub.HubRoutes
import fi.iki.elonen.NanoHTTPD
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The branch's LAN hub server. Hub-born order writes are answered from the
 * local store, mirrored reads are served from cache when the cloud is
 * unreachable, and everything else is forwarded to the cloud.
 *
 * Answers are always HTTP 200 with a JSON envelope; cloud envelopes are
 * passed through untouched.
 */
class HubServer(
    private val store: HubStore,
    private val sync: HubSync,
    private val branchId: Int,
    /** Owner account this hub belongs to; null = any owner of the branch, checked with the cloud. */
    private val accountUid: Int?,
    private val ownToken: () -> String?,
    /** Identity for this machine's own token. */
    private val ownIdentity: HubIdentity?,
    port: Int = PORT,
    private val cloudBase: String = Backend.url(CLOUD),
) : NanoHTTPD(port) {

    private val cloud = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()

    init {
        // Accepted sockets report their remote address without a reverse-DNS
        // lookup.
        setServerSocketFactory { NoLookupServerSocket() }
    }

    override fun serve(session: IHTTPSession): Response {
        val path = session.uri.trimStart('/')
        val lang = cookie(session, "ui_lang")?.takeIf { it in HubText.langs } ?: "az"
        val text = HubText.forLang(lang)
        return try {
            // Ping answers before parsing or auth, so any client on the LAN can check reachability
            // and pending count.
            if (path == "hub/ping") {
                return json(
                    HubAnswer.ok(
                        JSONObject()
                            .put("branch_id", branchId)
                            .put("online", sync.cloudOnline)
                            .put("pending", store.pendingCount()),
                    ),
                )
            }
            val params = readParams(session)
                ?: return json(HubAnswer.error(text("hub_err_generic")))
            // Header names are read in lower case; a missing header gives an empty token, which
            // identify rejects.
            val token = session.headers["authorization"]?.removePrefix("Bearer ")?.trim().orEmpty()
            val who = identify(token)
                ?: return json(HubAnswer.error(text(
                    if (sync.cloudOnline) "hub_err_unauthorized" else "hub_err_first_login_online")))
            // Authenticated but not tied to this branch is refused the same way as an unknown
            // token.
            if (!belongsHere(who, token)) {
                return json(HubAnswer.error(text("hub_err_unauthorized")))
            }

            when {
                path == "hub/hello" -> json(HubAnswer.ok())
                // A qty change carrying a reason goes to the cloud while it is
                // reachable; everything else is handled locally.
                path == "panel/order-update-item-qty" &&
                    sync.cloudOnline &&
                    (!params["reason_key"].isNullOrBlank() || !params["reason"].isNullOrBlank()) ->
                    forward(path, session, params, token, lang, text)
                path == "panel/order-update-item-qty" ->
                    json(own(path, params, who, text))
                // Offline, every delete is handled locally.
                path == "panel/order-delete" && !sync.cloudOnline ->
                    json(own(path, params, who, text))
                // A user with refund rights who gives no approve PIN deletes locally even while
                // online.
                path == "panel/order-delete" &&
                    who.can("refund") && params["approve_pin"].isNullOrBlank() ->
                    json(own(path, params, who, text))
                path == "panel/order-delete" ->
                    forwardDelete(session, params, token, lang, text)
                path == "panel/order-void" ->
                    voidOrder(session, params, who, token, lang, text)
                // Reward redemption and card discount are applied in the cloud;
                // on success sync right away so the store is current.
                path == "panel/order-reward-redeem" || path == "panel/order-card-discount" -> {
                    val out = forward(path, session, params, token, lang, text)
                    // The forwarded body is read here to check its status, so the answer is
                    // rebuilt from the string rather than returned as is.
                    val body = out.data?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                    val ok = runCatching { JSONObject(body).optString("status") == "success" }
                        .getOrDefault(false)
                    // Blocks this request until one sync pass finishes, so the client sees the
                    // store already updated.
                    if (ok) runBlocking { sync.runOnce() }
                    raw(body)
                }
                path in HubRoutes.OWN -> json(own(path, params, who, text))
                path in HubRoutes.CACHED -> cached(path, session, token, lang, text)
                path in HubRoutes.FORWARD -> forward(path, session, params, token, lang, text)
                // Offline, guests are looked up by serial in the mirrored guest list.
                path in HubRoutes.LOOKUP ->
                    if (sync.cloudOnline) forward(path, session, params, token, lang, text)
                    else json(guestBySerial(params["serial"].orEmpty(), text))
                else -> json(HubAnswer.error(text("hub_err_generic")))
            }
        } catch (e: Exception) {
            hubLog("serve $path failed: $e")
            json(HubAnswer.error(text("hub_err_generic")))
        }
    }

    // ── Own (hub-born) orders ──────────────────────────────────────────────

    private fun own(path: String, p: Map<String, String>, who: HubIdentity,
                    text: (String) -> String): HubAnswer {
        // A fresh helper per request; every write pokes the sync so pending changes go out soon.
        val orders = HubOrders(store, text, onChanged = { sync.poke() })
        val id = p["id"].orEmpty()
        return when (path) {
            "panel/order-list" -> orders.list()
            "panel/order-get" -> orders.get(id)
            "panel/order-take" -> orders.take(who, id)
            "panel/order-status-update" -> orders.statusUpdate(who, id, p["order_status"].orEmpty())
            "panel/order-payment-update" ->
                orders.paymentUpdate(who, id, p["payment_status"].orEmpty(), p["payment_method"])
            "panel/order-create-manual" ->
                orders.createManual(who, p["table"].orEmpty(), p["phone"].orEmpty(),
                    p["employee_id"], p["items"].orEmpty(), p["order_type"], p["address"].orEmpty(),
                    p["delivery_zone"].orEmpty(), p["nokitchen"] == "1", p["client_key"].orEmpty())
            "panel/order-add-items" ->
                orders.addItems(who, id, p["items"].orEmpty(), p["nokitchen"] == "1",
                    p["client_key"].orEmpty())
            "panel/order-item-toggle-done" ->
                orders.itemToggleDone(who, id, p["title"].orEmpty(), p["note"].orEmpty())
            "panel/order-delete" -> orders.delete(who, id)
            "panel/order-update-item-qty" ->
                orders.updateItemQty(who, id, p["title"].orEmpty(), p["note"].orEmpty(),
                    p["qty"]?.toIntOrNull())
            "panel/order-line-course" ->
                orders.lineCourse(who, id, p["title"].orEmpty(), p["note"].orEmpty(),
                    p["course"]?.toIntOrNull())
            "panel/order-fire-course" ->
                orders.fireCourse(who, id, p["course"]?.toIntOrNull())
            "panel/order-phone-update" -> orders.phoneUpdate(who, id, p["phone"].orEmpty())
            "panel/order-rush-toggle" -> orders.rushToggle(id)
            else -> HubAnswer.error(text("hub_err_generic"))
        }
    }

    /** Offline guest lookup from the mirrored guest list. Only guests seen
     *  at the cloud are known. */
    private fun guestBySerial(serial: String, text: (String) -> String): HubAnswer {
        // No mirrored guest list means no lookup has ever been cached, so this asks for internet.
        val list = store.get("cache:hub/guests")
            ?: return HubAnswer.error(text("hub_err_needs_internet"))
        val arr = try {
            JSONObject(list).optJSONArray("result")
        } catch (_: Exception) {
            null
        } ?: return HubAnswer.error(text("hub_err_needs_internet"))
        for (i in 0 until arr.length()) {
            val g = arr.optJSONObject(i) ?: continue
            // An empty serial never matches, even a guest stored with an empty serial.
            if (serial.isNotEmpty() && g.optString("serial") == serial) {
                return HubAnswer.ok(
                    JSONObject()
                        .put("phone", g.optString("phone"))
                        .put("name", g.optString("name"))
                        .put("visit_count", g.optInt("visit_count"))
                        .put("stamps", g.optInt("stamps"))
                        .put("points", g.optDouble("points", 0.0)),
                )
            }
        }
        return HubAnswer.error(text("hub_err_guest_not_found"))
    }

    // ── Reads the sync keeps fresh ─────────────────────────────────────────

    private fun cached(path: String, session: IHTTPSession, token: String, lang: String,
                       text: (String) -> String): Response {
        val qs = session.queryParameterString.orEmpty()
        // The raw query string is part of the key, so the same path with different parameters is
        // cached separately, e.g. "cache:panel/x?day=1".
        val key = "cache:" + path + (if (qs.isEmpty()) "" else "?$qs")
        // Online reads always try the cloud first; the cache is used only after a failure or a
        // non-2xx answer.
        if (sync.cloudOnline) {
            try {
                val builder = "$cloudBase$path".toHttpUrl().newBuilder()
                    .encodedQuery(qs.takeIf { it.isNotEmpty() })
                cloudCall(Request.Builder().url(builder.build()).get(), token, lang)?.let { body ->
                    // Store before answering: the next offline read shows this.
                    if (JSONObject(body).optString("status") == "success") store.put(key, body)
                    return raw(body)
                }
            } catch (_: Exception) {
                sync.markOffline()
            }
        }
        val cached = store.get(key) ?: return json(HubAnswer.error(text("hub_err_needs_internet")))
        // If re-pricing fails, the mirrored body is served as stored.
        return raw(reprice(path, cached) ?: cached)
    }

    /** A mirrored lunch list is re-priced at read time from the mirrored menu. */
    private fun reprice(path: String, body: String): String? {
        // Only the lunch list is re-priced; every other path returns null and is served unchanged.
        if (path != "panel/bizlunch-list") return null
        return try {
            val env = JSONObject(body)
            val menu = HashMap<Int, JSONObject>()
            // With no mirrored menu the map stays empty and lunchesNow prices against nothing.
            store.get(KEY_MENU)?.let { menuJson ->
                val arr = JSONObject(menuJson).optJSONArray("result")
                if (arr != null) for (i in 0 until arr.length()) {
                    val m = arr.optJSONObject(i) ?: continue
                    // Entries with no id fall under key 0, and a later entry with the same id
                    // replaces an earlier one.
                    menu[m.optInt("id")] = m
                }
            }
            val lunches = env.optJSONArray("result") ?: JSONArray()
            env.put("result", HubOrders.lunchesNow(lunches, menu))
            env.toString()
        } catch (_: Exception) {
            null
        }
    }

    // ── Forwarding ─────────────────────────────────────────────────────────

    private fun forward(path: String, session: IHTTPSession, params: Map<String, String>,
                        token: String, lang: String, text: (String) -> String): Response {
        if (!sync.cloudOnline) return json(HubAnswer.error(text("hub_err_needs_internet")))
        // Copied so the id translation does not change the caller's map, which voidOrder still
        // reads after forwarding.
        val p = HashMap(params)
        // The cloud only understands its own ids — translate or don't send.
        for (key in listOf("id", "order_id", "target_id")) {
            val v = p[key] ?: continue
            if (v.startsWith("h")) {
                p[key] = (sync.cloudIdFor(v) ?: return json(HubAnswer.error(text("hub_err_not_synced")))).toString()
            }
        }
        val builder = if (session.method == NanoHTTPD.Method.GET) {
            val url = "$cloudBase$path".toHttpUrl().newBuilder()
                .also { b -> p.forEach { (k, v) -> b.addQueryParameter(k, v) } }.build()
            Request.Builder().url(url).get()
        } else {
            val form = FormBody.Builder()
            p.forEach { (k, v) -> form.add(k, v) }
            Request.Builder().url("$cloudBase$path").post(form.build())
        }
        // A client-supplied read timeout is passed on; cloudCall applies and strips it.
        session.headers["x-read-timeout"]?.let { builder.header("X-Read-Timeout", it) }
        return try {
            cloudCall(builder, token, lang)
                ?.let { raw(it) }
                ?: json(HubAnswer.error(text("hub_err_needs_internet")))
        } catch (_: Exception) {
            sync.markOffline()
            json(HubAnswer.error(text("hub_err_needs_internet")))
        }
    }

    /**
     * A void goes to the cloud while it is reachable, unless the order is
     * hub-born and not yet synced; such an order is deleted locally instead.
     */
    private fun voidOrder(session: IHTTPSession, p: Map<String, String>, who: HubIdentity,
                          token: String, lang: String, text: (String) -> String): Response {
        val id = p["id"].orEmpty()
        val stored = store.findOrder(id)
        // Unknown to the store means a cloud order; a stored order with a cloud id is also synced.
        // Only a local order with no cloud id skips the cloud.
        if (sync.cloudOnline && (stored == null || stored.cloudId != null)) {
            val forwarded = forward("panel/order-void", session, p, token, lang, text)
            // Only a successful cloud answer marks the order voided here.
            val body = forwarded.data?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            val ok = runCatching { JSONObject(body).optString("status") == "success" }
                .getOrDefault(false)
            if (ok) HubOrders(store, text, onChanged = { sync.poke() })
                .markVoided(id, p["reason"].orEmpty(), p["note"].orEmpty())
            return raw(body)
        }
        // Reached when offline or for an unsynced hub-born order: voiding becomes a local delete.
        return json(own("panel/order-delete", p, who, text))
    }

    /** A delete the cloud accepted also removes the local copy. */
    private fun forwardDelete(session: IHTTPSession, p: Map<String, String>, token: String,
                              lang: String, text: (String) -> String): Response {
        val out = forward("panel/order-delete", session, p, token, lang, text)
        val body = out.data?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        if (runCatching { JSONObject(body).optString("status") == "success" }.getOrDefault(false)) {
            // Runs only after a cloud success; a missing id or an order not held locally leaves
            // the store untouched.
            p["id"]?.let { store.findOrder(it) }?.let { store.remove(it.localId) }
            sync.poke()
        }
        return raw(body)
    }

    /** One authenticated call to the cloud; null for a non-success HTTP answer.
     *  An `X-Read-Timeout` header (seconds) sets the read timeout for this one
     *  call and is stripped before the request is sent. */
    private fun cloudCall(builder: Request.Builder, token: String, lang: String): String? {
        val request = builder
            .header("Authorization", "Bearer $token")
            .header("Cookie", "ui_lang=$lang")
            .build()
        // A timeout value that is not a number is ignored and the shared client is used.
        val client = request.header("X-Read-Timeout")?.toLongOrNull()
            ?.let { cloud.newBuilder().readTimeout(it, TimeUnit.SECONDS).build() }
            ?: cloud
        // Stripped after the client is chosen, so the cloud never sees this hub-only header.
        val forwarded = request.newBuilder().removeHeader("X-Read-Timeout").build()
        client.newCall(forwarded).execute().use { r ->
            return if (r.isSuccessful) r.body?.string() else null
        }
    }

    // ── Identity ───────────────────────────────────────────────────────────

    /** Resolves a bearer token to an identity via the cloud, mirrored in the
     *  store so it still resolves while the cloud is unreachable. */
    private fun identify(token: String): HubIdentity? {
        if (token.isEmpty()) return null
        // This machine's own token maps straight to the configured identity, with no cloud call
        // and no mirrored entry.
        if (ownIdentity != null && token == ownToken()) return ownIdentity
        // Only the token's SHA-256 hex is used as the store key, so raw tokens are never written
        // to the store.
        val key = "token:" + sha256(token)
        val cached = store.get(key)
        // A mirrored identity younger than thirty minutes is used without asking the cloud;
        // updatedAt of a never-stored key gives an age well past that, so it is not fresh.
        val fresh = System.currentTimeMillis() - store.updatedAt(key) < TOKEN_RECHECK_MS
        // While offline a mirrored identity of any age is accepted, so a token first seen online
        // keeps working through an outage.
        if (cached != null && (fresh || !sync.cloudOnline)) {
            return HubIdentity.fromJson(JSONObject(cached))
        }
        // A token never seen online cannot be resolved offline; serve then answers with the
        // first-login-online message.
        if (!sync.cloudOnline) return null
        return try {
            val body = cloudCall(Request.Builder().url("${cloudBase}mapi/me").get(), token, "az")
            val env = body?.let { JSONObject(it) }
            when {
                // No envelope: fall back to the mirrored identity.
                env == null -> cached?.let { HubIdentity.fromJson(JSONObject(it)) }
                env.optString("status") == "success" && env.optJSONObject("result") != null -> {
                    val result = env.getJSONObject("result")
                    store.put(key, result.toString())
                    HubIdentity.fromJson(result)
                }
                else -> { store.delete(key); null }
            }
        } catch (_: Exception) {
            sync.markOffline()
            cached?.let { HubIdentity.fromJson(JSONObject(it)) }
        }
    }

    /** Cashier: must work here. Owner: must own the branch this hub serves. */
    private fun belongsHere(who: HubIdentity, token: String): Boolean =
        if (who.role != "owner") who.branchId != null && who.branchId == branchId
        else if (accountUid != null) who.uid == accountUid
        else ownerOfBranch(who, token)

    /** Asks the cloud whether this owner may see the branch; a yes is mirrored. */
    private fun ownerOfBranch(who: HubIdentity, token: String): Boolean {
        val uid = who.uid ?: return false
        val key = "owner:$uid"
        // A single mirrored yes is kept with no expiry; later checks for this owner never reach
        // the cloud.
        if (store.get(key) != null) return true
        // Offline, an owner never confirmed online is refused.
        if (!sync.cloudOnline) return false
        return try {
            val body = cloudCall(
                Request.Builder().url("${cloudBase}panel/hub-info?branch_id=$branchId").get(),
                token, "az")
            val ok = body != null && JSONObject(body).optString("status") == "success"
            if (ok) store.put(key, "1")
            ok
        } catch (_: Exception) {
            sync.markOffline()
            false
        }
    }

    // ── HTTP plumbing ──────────────────────────────────────────────────────

    private fun readParams(session: IHTTPSession): Map<String, String>? {
        if (session.method == NanoHTTPD.Method.POST) {
            // A body that fails to parse refuses the whole request rather than serving with
            // partial parameters.
            try { session.parseBody(HashMap()) } catch (_: Exception) { return null }
        }
        // Only the first value of a repeated parameter is kept; a parameter given without a value
        // becomes empty.
        return session.parameters.mapValues { it.value.firstOrNull().orEmpty() }
    }

    private fun cookie(session: IHTTPSession, name: String): String? =
        session.headers["cookie"]?.split(';')
            ?.map { it.trim() }?.firstOrNull { it.startsWith("$name=") }
            ?.substringAfter('=')

    private fun json(answer: HubAnswer): Response = raw(answer.json.toString())
    companion object {
        const val PORT = 8765
        const val CLOUD = "https://cloud.example/"
        const val KEY_MENU = "cache:panel/menu-list"
        const val KEY_EMPLOYEES = "cache:panel/employee-list"
        private const val TOKEN_RECHECK_MS = 30L * 60 * 1000

        private val isWindows = System.getProperty("os.name")
            .lowercase().contains("win")
    }

    /** Accepts into [NamedSocket]s; reuse-address is left untouched on Windows. */
    private class NoLookupServerSocket : ServerSocket() {
        override fun accept(): Socket = NamedSocket().also { implAccept(it) }

        override fun setReuseAddress(on: Boolean) {
            // Reuse-address is skipped on Windows, where it lets a second process bind the same
            // port.
            if (!isWindows) super.setReuseAddress(on)
        }
    }

    /**
     * Rebuilds its remote address from the literal form and raw bytes, so
     * asking for its host name never triggers a reverse-DNS lookup.
     */
    private class NamedSocket : Socket() {
        /**
         * The address is rebuilt from its literal text and bytes, so getHostName returns the
         * literal text instead of doing a lookup.
         */
        override fun getInetAddress(): InetAddress? = super.getInetAddress()
            ?.let { InetAddress.getByAddress(it.hostAddress, it.address) }
    }

    private fun raw(body: String): Response =
        newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8", body)
            .apply { addHeader("Connection", "close") }

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
