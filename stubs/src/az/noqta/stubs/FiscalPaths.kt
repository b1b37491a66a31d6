// Stands in for the back end's side of the fiscal relay: panel/fiscal-config-save/get,
// fiscal-status, fiscal-start and fiscal-step, with real relay hops for the "smartone" provider.
// fiscal-start answers state=relay with the HTTP request meant for the register (GET /shift; then
// POST /shift/open while the shift is closed; then POST /receipt, or POST /drawer for op=drawer);
// fiscal-step reads the register's reply and answers the next hop, or done with the register's
// own receipt number. The register is the one saved by fiscal-config-save (host, port).
// fiscal-doc-list lists the branch's documents so started, newest first, with their outcome;
// fiscal-order-status answers an order's latest sale and refund among them. op=close_shift (the Z report)
// relays POST /shift/close; fiscal-shift-alerts names the shifts the relay opened 22 hours ago or more;
// fiscal-online-pending lists the branch's orders paid online that have no receipt yet.
package az.noqta.stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

internal class FiscalPaths(private val stub: BackendStub) {
    private class Doc(val id: Int, val op: String, val cfg: Map<String, Any?>, val orderId: String, val amountQep: Long,
                      val branch: Int, val actor: String?, val created: String) {
        var seq = 0; var at = ""; var outcome: Map<String, Any?> = mapOf("status" to "running")
    }
    private val gson = Gson()
    private val configs = HashMap<Int, Map<String, Any?>>()
    private val docs = HashMap<Int, Doc>()

    val routes: Map<String, (Call) -> Any?> = mapOf(
        "panel/fiscal-config-save" to { c -> configs[branch(c)] = c.p.toMap(); config(c) },
        "panel/fiscal-config-get" to ::config,
        "panel/fiscal-status" to { c -> configs[branch(c)].let { mapOf("configured" to (it != null), "enabled" to (it?.get("enabled") == "1"),
            "provider" to it?.get("provider"), "test" to (it?.get("test") == "1"), "fiscal_mode" to (it?.get("fiscal_mode") ?: "all")) } },
        "panel/fiscal-start" to ::start,
        "panel/fiscal-step" to ::step,
        "panel/fiscal-doc-list" to { c -> docs.values.filter { it.branch == branch(c) }.sortedByDescending { it.id }.map { d ->
            d.outcome + mapOf("doc_id" to d.id, "op" to d.op, "order_id" to d.orderId.toIntOrNull(), "created" to d.created, "actor" to d.actor,
                "total_qep" to d.amountQep, "status" to d.outcome["status"].let { if (it == "done") "ok" else it }) } },
        "panel/fiscal-shift-alerts" to ::shiftAlerts,
        // The branch's orders paid online (through the gateway or by the online method) with no receipt issued yet.
        "panel/fiscal-online-pending" to { c -> stub.store.all("order").filter { o ->
            o["branch_id"].toString() == branch(c).toString() && o["payment_status"] == "paid" && (o["payment_provider"] == "azericard" || paidBy(o, "online") > 0) &&
                docs.values.none { it.orderId == o["id"].toString() && it.op == "sale" && it.outcome["ok"] == true }
        }.map { it["id"].toString() } },
        // An order's latest sale and latest refund documents, as their outcomes.
        "panel/fiscal-order-status" to { c -> listOf("sale", "refund").associateWith { op ->
            docs.values.filter { it.orderId == c.s("order_id") && it.op == op }.maxByOrNull { it.id }?.outcome } },
    )

    private fun branch(c: Call) = c.s("branch_id").toIntOrNull() ?: c.who?.branchId ?: throw StubError("branch_id required")

    private fun config(c: Call): Any? = configs[branch(c)]?.let { f ->
        mapOf("provider" to f["provider"], "host" to f["host"], "port" to f["port"].toString().toIntOrNull(), "path" to f["path"],
            "username" to f["username"], "cashier" to f["cashier"], "test" to (f["test"] == "1"), "enabled" to (f["enabled"] == "1"),
            "has_merchant_id" to !(f["merchant_id"] as String?).isNullOrBlank(), "has_password" to !(f["password"] as String?).isNullOrBlank(),
            "fiscal_mode" to f["fiscal_mode"])
    }

    private fun start(c: Call): Any {
        val cfg = configs[branch(c)] ?: throw StubError("Fiscal device is not configured", "fiscal_not_configured")
        if (cfg["provider"] != "smartone") throw StubError("The stand-in relays only the smartone provider", "fiscal_provider")
        val orderId = c.s("order_id")
        val total = stub.store.find("order", orderId)?.get("total")?.toString()?.toDoubleOrNull()
        val amount = total?.let { Math.round(it * 100) } ?: c.s("amount_qep").toLongOrNull() ?: 0L
        val doc = Doc(docs.size + 1, c.s("op"), cfg, orderId, amount, branch(c), c.who?.name,
            LocalDateTime.now(BAKU).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))).also { docs[it.id] = it }
        return when (doc.op) { "drawer" -> hop(doc, "POST", "/drawer"); "close_shift" -> hop(doc, "POST", "/shift/close"); else -> hop(doc, "GET", "/shift") }
    }

    private fun hop(d: Doc, method: String, path: String, body: String = ""): Any {
        d.seq++; d.at = path
        return mapOf("state" to "relay", "doc_id" to d.id, "seq" to d.seq, "relay" to mapOf(
            "method" to method, "url" to "http://${d.cfg["host"]}:${d.cfg["port"]}$path",
            "headers" to listOf("Content-Type: application/json", "X-Merchant: ${d.cfg["merchant_id"] ?: ""}"),
            "body" to body, "timeout" to 30))
    }

    private fun step(c: Call): Any {
        val d = docs[c.s("doc_id").toIntOrNull()] ?: throw StubError("Unknown fiscal document", "not_found")
        if (c.s("seq").toIntOrNull() != d.seq) throw StubError("Step out of order", "fiscal_seq")
        val http = c.s("http_status").toIntOrNull() ?: 0
        val r = runCatching { gson.fromJson(c.s("body"), JsonObject::class.java) }.getOrNull() ?: JsonObject()
        if (http != 200) return done(d, false, if (http == 0 && d.at == "/receipt") "uncertain" else "failed",
            r.get("error")?.asString ?: c.s("error").ifBlank { "register answered $http" })
        // The shift the relay opened is kept with its time until the register says it is closed (a Z report closes it).
        if (d.at == "/shift/open" && r.get("shift_open")?.asBoolean == true) shift(d.branch)
            ?: stub.store.add("fiscal_shift", mapOf("branch_id" to d.branch, "opened_at" to LocalDateTime.now(BAKU).format(AT)))
        if (d.at == "/shift/close" || (d.at == "/shift" && r.get("shift_open")?.asBoolean == false)) shift(d.branch)?.put("closed_at", LocalDateTime.now(BAKU).format(AT))
        return when (d.at) {
            "/shift", "/shift/open" -> if (r.get("shift_open")?.asBoolean == true) hop(d, "POST", "/receipt", gson.toJson(mapOf(
                "type" to d.op, "order_id" to d.orderId, "amount_qep" to d.amountQep, "cashier" to d.cfg["cashier"])))
                else if (d.at == "/shift") hop(d, "POST", "/shift/open") else done(d, false, "failed", "shift did not open")
            "/receipt" -> done(d, true, "done", null, r)
            else -> done(d, true, "done", null)
        }
    }

    private fun shift(branch: Int) = stub.store.all("fiscal_shift").lastOrNull { it["branch_id"] == branch && it["closed_at"] == null }

    /** The open shifts of the branches [c] may see that the relay opened 22 hours ago or more; from 24 hours they are over. */
    private fun shiftAlerts(c: Call) = stub.store.all("fiscal_shift").filter { it["closed_at"] == null && (c.who!!.role == "owner" || c.who.branchId == it["branch_id"]) }
        .mapNotNull { s ->
            val hours = Duration.between(LocalDateTime.parse(s["opened_at"].toString(), AT), LocalDateTime.now(BAKU)).toMinutes() / 60.0
            if (hours < 22) null else mapOf("branch_id" to s["branch_id"], "branch_title" to stub.store.find("branch", s["branch_id"])?.get("title"),
                "hours" to hours, "opened_at" to s["opened_at"], "over" to (hours >= 24))
        }

    private fun done(d: Doc, ok: Boolean, status: String, message: String?, r: JsonObject? = null) = mapOf(
        "state" to "done", "doc_id" to d.id, "outcome" to mapOf(
            "doc_id" to d.id, "status" to status, "ok" to ok, "message" to message,
            "fiscal_id" to r?.get("fiscal_id")?.asString, "doc_number" to r?.get("receipt_no")?.asString,
            "shift_doc_number" to r?.get("shift_no")?.asString, "total_qep" to d.amountQep).also { d.outcome = it })
}
