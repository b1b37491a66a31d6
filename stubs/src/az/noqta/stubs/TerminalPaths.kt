package az.noqta.stubs

// Stands in for the back end's venue terminals: the owner pairs a PC with a branch
// (mapi/terminal-register, or mapi/terminal/device/claim) and the PC gets its own device token, a
// venue ("branch") login of that branch, which signs staff in by PIN or card (mapi/pin-login). The
// device reads its settings with mapi/terminal-info until the owner revokes it (panel/terminal-revoke).

internal fun StubStore.terminalPaths() {
    fun pair(c: Call): Pair<Rec, String> {
        if (c.who?.role != "owner") throw StubError("Only the owner can pair a terminal", "need_owner")
        val b = find("branch", c.p["branch_id"]) ?: notFound()
        val token = newToken()
        val t = add("terminal", mapOf(
            "branch_id" to b["id"], "name" to c.s("name"), "zone" to c.s("zone"), "device" to c.s("device_name"),
            "platform" to c.s("platform"), "token" to token, "lock_sec" to 60, "revoked" to false,
        ))
        stub.tokens[token] = Account(1000 + t["id"] as Int, "", "", "branch", b["title"].toString(), b["id"] as Int, pinTerminal = true)
        return t to token
    }
    fun view(t: Rec) = mapOf("id" to t["id"], "name" to t["name"], "zone" to t["zone"], "device" to t["device"], "lock_sec" to t["lock_sec"])

    on["mapi/terminal-register"] = { c -> pair(c).let { (t, token) -> identity(stub.tokens.getValue(token), token) + ("terminal" to view(t)) } }
    on["mapi/terminal/device/claim"] = { c ->
        pair(c).let { (t, token) ->
            mapOf("deviceToken" to token, "deviceId" to t["id"], "branchTerm" to t["branch_id"].toString(),
                "branchTitle" to find("branch", t["branch_id"])?.get("title"), "name" to t["name"])
        }
    }
    on["mapi/terminal-info"] = { c ->
        val t = all("terminal").firstOrNull { it["token"] == c.token } ?: notFound()
        if (t["revoked"] == true) throw StubError("This terminal was removed by the owner", "terminal_revoked")
        mapOf(
            "branch_id" to t["branch_id"], "branch_title" to find("branch", t["branch_id"])?.get("title"),
            "terminal" to view(t), "lock_sec" to t["lock_sec"], "pin_locked" to false,
            "zones" to all("table").filter { it["branch_id"].toString() == t["branch_id"].toString() }.mapNotNull { it["zone"] }.distinct(),
        )
    }
    on["panel/terminal-revoke"] = { c -> (find("terminal", c.p["id"]) ?: notFound())["revoked"] = true; null }
}
