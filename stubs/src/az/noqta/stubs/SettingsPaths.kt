/*
 * Registers the settings handlers on the store's route map and changes the shared records in
 * place. panel/plan-info, panel/desktop-info and panel/hub-sync wrap handlers that are already in
 * the map and add to their answers, so those routes (at least plan-info and hub-sync, which are
 * fetched with getValue) must be registered before this runs. A terminal holds a seat until it is
 * revoked, and it counts as kds only when its platform is "kds". A two-factor code is accepted for
 * the previous, current or next 30-second step; to turn two-factor off, a recovery code is taken
 * out of the list and cannot be used again, otherwise the TOTP code is checked. On a hub push, a
 * field whose cloud stamp is newer than the hub's base is logged as a conflict, and the newer
 * stamp wins: with cloud 200, base 100 and hub 150, the cloud value is kept and the field is
 * dropped before the push is forwarded. The stamps of the winning fields are stored only after the
 * wrapped handler returns.
 */
package az.noqta.stubs

// Stands in for the back end's settings section: the plan's device seats (the branches' paired
// terminals), the terminals page, two-factor sign-in (TOTP), the order-type config with its delivery
// zones, the region in panel/desktop-info, the sync journal (conflicts found while applying a hub's
// pushed edits, last writer wins) and the monitoring journal.

import com.google.gson.Gson
import com.google.gson.JsonParser
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Device seats of the plan by kind. */
private val SEATS = mapOf("pos" to 3, "kds" to 2)
private const val B32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"

/** The 6-digit TOTP code of base32 [secret] for the 30-second step of [millis]. */
internal fun totp(secret: String, millis: Long = System.currentTimeMillis()): String {
    var bits = 0; var acc = 0
    val key = java.io.ByteArrayOutputStream()
    secret.uppercase().filter { it in B32 }.forEach { ch ->
        acc = (acc shl 5) or B32.indexOf(ch); bits += 5
        if (bits >= 8) { key.write((acc shr (bits - 8)) and 0xff); bits -= 8 }
    }
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key.toByteArray(), "HmacSHA1")) }
    val h = mac.doFinal(ByteBuffer.allocate(8).putLong(millis / 30_000).array())
    val o = h.last().toInt() and 0x0f
    val n = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
    return "%06d".format(n % 1_000_000)
}

internal fun StubStore.settingsPaths() {
    val time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    val rnd = SecureRandom()
    fun now() = LocalDateTime.now(BAKU).format(time)
    fun branchOf(r: Map<String, Any?>) = r["branch_id"].toString()
    fun live() = all("terminal").filter { it["revoked"] != true }
    fun kind(t: Rec) = if (t["platform"].toString().lowercase() == "kds") "kds" else "pos"

    // ── plan: the seats are the paired terminals; releasing one unpairs it ──
    val planInfo = on.getValue("panel/plan-info")
    on["panel/plan-info"] = { c ->
        @Suppress("UNCHECKED_CAST") val p = planInfo(c) as Map<String, Any?>
        if (p["plan"] == null) p else p + ("devices" to SEATS.mapValues { (k, limit) ->
            mapOf("limit" to limit, "list" to live().filter { kind(it) == k }.map {
                mapOf("id" to it["id"], "label" to it["name"].toString().ifBlank { it["device"].toString() }, "last_seen" to it["last_seen"])
            })
        })
    }
    on["panel/plan-device-release"] = { c -> (find("terminal", c.p["id"])?.takeIf { it["revoked"] != true } ?: notFound())["revoked"] = true; null }

    // ── terminals page ──
    on["panel/terminals-list"] = { c ->
        val mine = all("branch").filter { c.who?.role == "owner" || it["id"] == c.who?.branchId }
        mapOf(
            "owner_pin_set" to (all("owner_pin").lastOrNull()?.get("pin")?.toString().orEmpty().isNotEmpty()),
            "branches" to mine.map { b ->
                val id = b["id"].toString()
                mapOf("id" to b["id"], "title" to b["title"], "lock_sec" to (b["lock_sec"] ?: 60), "background" to b["term_bg"].orEmptyStr(),
                    "zones" to all("table").filter { branchOf(it) == id }.mapNotNull { it["zone"] }.distinct(),
                    "terminals" to live().filter { branchOf(it) == id }.map { it - "token" })
            },
        )
    }
    on["panel/terminal-lock-save"] = { c ->
        val b = find("branch", c.p["branch_id"]) ?: notFound()
        val sec = c.s("sec").toIntOrNull() ?: throw StubError("Bad lock time", "bad_sec")
        b["lock_sec"] = sec
        all("terminal").filter { branchOf(it) == b["id"].toString() }.forEach { it["lock_sec"] = sec }
        null
    }
    on["panel/owner-pin-save"] = { c ->
        val pin = if (c.s("clear") == "1") "" else c.s("pin").takeIf { it.length == 4 && it.all(Char::isDigit) }
            ?: throw StubError("The PIN is 4 digits", "bad_pin")
        add("owner_pin", mapOf("pin" to pin)); null
    }
    on["panel/terminal-bg-upload"] = { c -> (find("branch", c.p["branch_id"]) ?: notFound())["term_bg"] = c.s("image"); null }
    on["panel/terminal-bg-remove"] = { c -> (find("branch", c.p["branch_id"]) ?: notFound())["term_bg"] = ""; null }

    // ── two-factor sign-in ──
    fun twofa(c: Call) = all("twofa").firstOrNull { it["uid"] == c.who?.uid } ?: add("twofa", mapOf("uid" to c.who?.uid, "enabled" to false))
    fun check(secret: Any?, code: String) {
        val t = System.currentTimeMillis()
        if (secret == null || listOf(-30_000L, 0L, 30_000L).none { totp(secret.toString(), t + it) == code.trim() })
            throw StubError("Wrong code", "bad_code")
    }
    @Suppress("UNCHECKED_CAST") fun codes(r: Rec) = (r["recovery"] as? MutableList<String>) ?: ArrayList()
    on["panel/twofa-status"] = { c -> twofa(c).let { mapOf("available" to true, "enabled" to (it["enabled"] == true), "recovery_left" to codes(it).size) } }
    on["panel/twofa-start"] = { c ->
        val r = twofa(c)
        if (r["enabled"] == true) throw StubError("Two-factor sign-in is already on", "twofa_on")
        r["pending"] = (1..16).map { B32[rnd.nextInt(32)] }.joinToString("")
        mapOf("secret" to r["pending"], "uri" to "otpauth://totp/Noqta:${c.who?.phone}?secret=${r["pending"]}&issuer=Noqta")
    }
    on["panel/twofa-confirm"] = { c ->
        val r = twofa(c)
        check(r["pending"], c.s("code"))
        r["secret"] = r.remove("pending"); r["enabled"] = true
        r["recovery"] = (1..8).mapTo(ArrayList()) { "%05d-%05d".format(rnd.nextInt(100_000), rnd.nextInt(100_000)) }
        mapOf("recovery_codes" to codes(r))
    }
    on["panel/twofa-disable"] = { c ->
        val r = twofa(c)
        if (r["enabled"] != true) throw StubError("Two-factor sign-in is off", "twofa_off")
        if (!codes(r).remove(c.s("code").trim())) check(r["secret"], c.s("code"))
        r["enabled"] = false; r.remove("secret"); r["recovery"] = ArrayList<String>(); null
    }

    // ── order types: the whole config per branch, types as JSON ──
    on["panel/ordertype-config-save"] = { c ->
        val types = runCatching { JsonParser.parseString(c.s("types")).asJsonObject }.getOrNull() ?: throw StubError("Bad types", "bad_types")
        val bid = c.s("branch_id").ifBlank { c.who?.branchId?.toString().orEmpty() }
        // A new delivery zone comes without an id; it gets its own, as the back end gives it.
        val zones = types.getAsJsonObject("delivery")?.getAsJsonArray("zones")?.map { it.asJsonObject }.orEmpty()
        fun id(z: com.google.gson.JsonObject) = z.get("id")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        var k = 0
        zones.filter { id(it).isBlank() }.forEach { z -> z.addProperty("id", generateSequence { "z${++k}" }.first { zid -> zones.none { id(it) == zid } }) }
        all("ordertype-config").removeIf { branchOf(it) == bid }
        add("ordertype-config", mapOf("branch_id" to bid, "types" to Gson().fromJson(types, Map::class.java), "fiscal_vat" to c.s("fiscal_vat")))
    }
    on["panel/ordertype-config-get"] = { c ->
        val bid = c.s("branch_id").ifBlank { c.who?.branchId?.toString().orEmpty() }
        all("ordertype-config").lastOrNull { branchOf(it) == bid } ?: emptyMap<String, Any?>()
    }

    // ── region, shown in panel/desktop-info ──
    val info = on["panel/desktop-info"]
    on["panel/desktop-info"] = { c ->
        @Suppress("UNCHECKED_CAST") val base = (info?.invoke(c) as? Map<String, Any?>).orEmpty()
        @Suppress("UNCHECKED_CAST") val region = (base["region"] as? Map<String, Any?>).orEmpty()
        base + ("region" to region + (all("region").lastOrNull()?.minus("id") ?: emptyMap()))
    }

    // ── sync journal: a hub's edit of a field the cloud changed since the hub's base ──
    val hubSync = on.getValue("panel/hub-sync")
    on["panel/hub-sync"] = { c ->
        val push = runCatching { JsonParser.parseString(c.s("push").ifBlank { "[]" }).asJsonArray }.getOrNull() ?: throw StubError("Bad push", "bad_push")
        val stamps = ArrayList<Pair<Rec, Map<String, Long>>>()
        push.map { it.asJsonObject }.forEach { item ->
            val o = item.get("cloud_id")?.asString?.let { find("order", it) } ?: return@forEach
            val fields = item.getAsJsonObject("fields") ?: return@forEach
            @Suppress("UNCHECKED_CAST") val cloudTs = o.getOrPut("field_ts") { LinkedHashMap<String, Long>() } as MutableMap<String, Long>
            val ts = item.getAsJsonObject("ts"); val base = item.getAsJsonObject("base")
            val won = LinkedHashMap<String, Long>()
            fields.keySet().toList().forEach { f ->
                val mine = ts?.get(f)?.asLong ?: System.currentTimeMillis()
                val cloud = cloudTs[f] ?: 0L
                if (cloud > (base?.get(f)?.asLong ?: 0L)) {
                    val hubWins = mine > cloud
                    add("sync_conflict", mapOf(
                        "created_at" to now(), "branch_id" to o["branch_id"], "order_id" to o["id"], "order_label" to "#${o["id"]} ${o["name"].orEmptyStr()}".trim(),
                        "field" to f, "cloud_value" to o[f].orEmptyStr(), "hub_value" to fields.get(f).let { if (it.isJsonPrimitive) it.asString else it.toString() },
                        "cloud_at" to cloud.toString(), "hub_at" to mine.toString(), "kept" to if (hubWins) "hub" else "cloud",
                    ))
                    if (!hubWins) fields.remove(f) else won[f] = mine
                } else won[f] = mine
            }
            stamps += o to won
        }
        hubSync(Call(c.path, c.method, c.p + ("push" to push.toString()), c.who, c.token)).also {
            @Suppress("UNCHECKED_CAST") stamps.forEach { (o, w) -> (o["field_ts"] as MutableMap<String, Long>).putAll(w) }
        }
    }
    on["panel/sync-conflicts"] = { c -> all("sync_conflict").filter { c.who?.role == "owner" || branchOf(it) == c.who?.branchId.toString() } }

    // ── monitoring: the errors clients reported (panel/monitor-create) ──
    on["panel/monitor-list"] = { c ->
        if (c.who?.role != "owner" || c.who.uid != 1) throw StubError("Forbidden", "forbidden", 403)
        val status = c.s("status").ifBlank { "open" }
        mapOf(
            "errors" to all("monitor").filter { e ->
                (status == "all" || (status == "resolved") == (e["resolved"] == 1)) && (c.s("source").isEmpty() || e["source"] == c.s("source"))
            }.map { it + mapOf("resolved" to (it["resolved"] ?: 0), "cnt" to (it["cnt"] ?: 1)) },
            "health" to mapOf("db" to true),
        )
    }
    on["panel/monitor-resolve"] = { c ->
        if (c.who?.role != "owner" || c.who.uid != 1) throw StubError("Forbidden", "forbidden", 403)
        (if (c.s("all") == "1") all("monitor") else listOf(find("monitor", c.p["id"]) ?: notFound())).forEach { it["resolved"] = 1 }
        null
    }

    // ── receipt templates per branch and kind, with the preview the back end draws from them ──
    fun bidOf(c: Call) = c.s("branch_id").ifBlank { c.who?.branchId?.toString().orEmpty() }
    fun template(bid: String, kind: String) = all("receipt_template").lastOrNull { branchOf(it) == bid && it["kind"] == kind }
    on["panel/receipt-template-get"] = { c ->
        val bid = bidOf(c)
        listOf("receipt", "precheck").associateWith { k -> template(bid, k)?.minus(setOf("id", "branch_id", "kind")) ?: emptyMap() } +
            ("logo_url" to find("branch", bid)?.get("receipt_logo").orEmptyStr())
    }
    on["panel/receipt-template-save"] = { c ->
        val cfg = runCatching { Gson().fromJson(c.s("cfg"), Map::class.java) }.getOrNull() ?: throw StubError("Bad template", "bad_cfg")
        val kind = c.s("kind").takeIf { it == "receipt" || it == "precheck" } ?: throw StubError("Bad kind", "bad_kind")
        all("receipt_template").removeIf { branchOf(it) == bidOf(c) && it["kind"] == kind }
        @Suppress("UNCHECKED_CAST") add("receipt_template", (cfg as Map<String, Any?>) + mapOf("branch_id" to bidOf(c), "kind" to kind))
    }
    on["panel/receipt-preview"] = { c ->
        @Suppress("UNCHECKED_CAST") val cfg = (runCatching { Gson().fromJson(c.s("cfg"), Map::class.java) }.getOrNull() ?: emptyMap<String, Any?>()) as Map<String, Any?>
        fun flag(k: String) = (cfg[k] as? Number)?.toInt() != 0
        fun esc(s: Any?) = s.orEmptyStr().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        val bid = bidOf(c)
        val b = find("branch", bid)
        val o = all("order").lastOrNull { branchOf(it) == bid }
        @Suppress("UNCHECKED_CAST") val lines = (o?.get("items") as? List<Map<String, Any?>>).orEmpty()
        val h = StringBuilder("<div class=\"rc\">")
        if (flag("logo") && b?.get("receipt_logo").orEmptyStr().isNotEmpty()) h.append("<img src=\"${esc(b?.get("receipt_logo"))}\">")
        h.append("<div class=\"rc-venue rc-c\">${esc(b?.get("title"))}</div>")
        cfg["header"].orEmptyStr().lines().filter { it.isNotBlank() }.forEach { h.append("<div class=\"rc-c\">${esc(it)}</div>") }
        h.append("<div class=\"rc-title rc-c\">${if (c.s("kind") == "precheck") "Pre-check" else "Receipt"}</div>")
        if (o != null) {
            if (flag("number")) h.append("<div>#${o["id"]}</div>")
            if (flag("table") && o["table"].orEmptyStr().isNotEmpty()) h.append("<div>${esc(o["table"])}</div>")
            if (flag("waiter") && o["employee_name"] != null) h.append("<div>${esc(o["employee_name"])}</div>")
            h.append("<hr>")
            lines.forEach { l -> h.append("<div>${esc(l["title"])} x${l["qty"]} <span>${"%.2f".format((l["price"].orEmptyStr().toDoubleOrNull() ?: 0.0) * ((l["qty"] as? Number)?.toInt() ?: 1))}</span></div>") }
            h.append("<hr><div class=\"rc-total\">${"%.2f".format(o["total"].orEmptyStr().toDoubleOrNull() ?: 0.0)}</div>")
        }
        if (c.s("kind") == "receipt" && cfg["qr"] == "receipt") h.append("<div class=\"rc-small rc-c\">QR</div>")
        cfg["footer"].orEmptyStr().lines().filter { it.isNotBlank() }.forEach { h.append("<div class=\"rc-note rc-c\">${esc(it)}</div>") }
        mapOf("html" to h.append("</div>").toString())
    }
    on["panel/receipt-logo-upload"] = { c -> (find("branch", bidOf(c)) ?: notFound()).let { it["receipt_logo"] = "receipt-logo/${c.s("logo")}"; mapOf("logo_url" to it["receipt_logo"]) } }
    on["panel/receipt-logo-remove"] = { c -> (find("branch", bidOf(c)) ?: notFound())["receipt_logo"] = ""; null }

    // ── hall map: where the tables stand; the tech PIN's state ──
    on["panel/table-layout-save"] = { c ->
        val bid = bidOf(c)
        JsonParser.parseString(c.s("layout").ifBlank { "[]" }).asJsonArray.map { it.asJsonObject }.forEach { l ->
            val t = find("table", l.get("id")?.asString)?.takeIf { branchOf(it) == bid } ?: notFound()
            for (k in listOf("zone", "shape")) l.get(k)?.takeIf { it.isJsonPrimitive }?.let { t[k] = it.asString }
            for (k in listOf("x", "y", "w", "h")) if (l.get(k)?.isJsonPrimitive == true) t[k] = l.get(k).asDouble else t.remove(k)
        }
        null
    }
    on["panel/tech-pin-status"] = { c -> mapOf("set" to (all("tech-pin").lastOrNull { branchOf(it) == bidOf(c) }?.get("pin").orEmptyStr().isNotEmpty())) }

    // ── owner alerts: one record per owner. Telegram can't be had, so the link is a page of the
    // stand-in's own: opening it links the owner's alerts to a chat named after the owner ──
    fun alerts(uid: Any?) = all("owner-notify").lastOrNull { it["uid"] == uid } ?: add("owner-notify", mapOf("uid" to uid))
    on["panel/owner-notify-get"] = { c -> alerts(c.who!!.uid) }
    on["panel/owner-notify-save"] = { c -> alerts(c.who!!.uid).apply { putAll(c.p - "id" - "uid") } }
    on["panel/owner-notify-link"] = { c -> mapOf("url" to stub.url + "tg/link?code=" + add("tg-link", mapOf("code" to newToken(), "uid" to c.who!!.uid))["code"]) }
    on["tg/link"] = { c ->
        val l = all("tg-link").firstOrNull { it["code"] == c.s("code") } ?: notFound()
        val a = stub.accounts.first { it.uid == l["uid"] }
        alerts(a.uid).putAll(mapOf("tg_chat_id" to a.uid.toString(), "tg_name" to a.name, "tg_at" to now()))
        "Telegram alerts are linked for ${a.name}"
    }
    on["panel/owner-notify-unlink"] = { c -> alerts(c.who!!.uid).apply { put("tg_chat_id", null); put("tg_name", null); put("tg_at", null) } }
}

private fun Any?.orEmptyStr(): String = this?.toString().orEmpty()
