package az.noqta.stubs

// Stands in for the back end's loyalty stamp cards (panel/loyalty-*): a guest found by card serial
// collects stamps toward the card that panel/loyalty-card-save stored; each full card becomes one
// reward to redeem. The staff order's scan finds the guest of a serial the same way.

import java.time.LocalDateTime

internal fun StubStore.loyaltyPaths() {
    fun card(): Rec = all("loyalty-card").lastOrNull() ?: throw StubError("No loyalty card", "no_card")
    fun count(): Int = card()["stamp_count"]?.toString()?.toIntOrNull()?.takeIf { it > 0 } ?: throw StubError("No stamp card", "no_card")
    fun int(v: Any?): Int = v?.toString()?.toIntOrNull() ?: 0
    fun guest(c: Call): Rec = all("guest").firstOrNull {
        (c.s("serial").isNotBlank() && it["serial"].toString() == c.s("serial")) || it["id"].toString() == c.s("guest_id")
    } ?: throw StubError("Card not found", "not_found")
    // The back office names the reward by its menu item.
    fun reward() = find("menu", card()["stamp_reward_menu_id"])?.get("title_az") ?: card()["stamp_reward"]
    fun view(g: Rec, added: Int = 0, earned: Int = 0) = mapOf(
        "id" to g["id"], "name" to g["name"], "serial" to g["serial"], "stamps" to int(g["stamps"]),
        "stamp_count" to count(), "reward" to reward(), "rewards_available" to int(g["rewards"]),
        "last_at" to g["last_at"], "added" to added, "rewards" to earned,
        "phone" to g["phone"], "discount_pct" to (cardLevel(g)?.get("pct") ?: 0.0),
    )
    on["panel/loyalty-guest-lookup"] = { c -> view(guest(c)) }
    // The staff order's card scan: the guest of the serial, to attach to the order.
    on["panel/guest-lookup-by-serial"] = { c ->
        guest(c).let { g -> mapOf("serial" to g["serial"], "name" to g["name"], "phone" to g["phone"], "visit_count" to int(g["visit_count"]),
            "stamps" to int(g["stamps"]), "points" to n(g["points"])) }
    }
    on["panel/loyalty-stamp-scan"] = { c ->
        val g = guest(c)
        val qty = int(c.p["qty"]).coerceAtLeast(1)
        val total = int(g["stamps"]) + qty
        g["stamps"] = total % count()
        g["rewards"] = int(g["rewards"]) + total / count()
        g["last_at"] = LocalDateTime.now(BAKU).toString().take(16).replace('T', ' ')
        view(g, qty, total / count())
    }
    // The wallet pass of the stored card (a guest's own with serial): a plain, unsigned .pkpass
    // (pass.json and its manifest), and the Google Wallet link, a redirect to the card's object here.
    fun design(c: Call): Map<String, Any?> {
        val k = all("loyalty-card").lastOrNull() ?: throw StubError("No loyalty card", "no_card", 404)
        val g = c.s("serial").ifBlank { null }?.let { sn -> all("guest").firstOrNull { it["pass_serial"]?.toString() == sn || it["serial"]?.toString() == sn } }
        val serial = c.s("serial").ifBlank { "card-${k["id"]}" }
        return mapOf("serialNumber" to serial, "description" to k["title"], "organizationName" to (find("branch", 1)?.get("title") ?: k["title"]),
            "logoText" to k["title"], "backgroundColor" to k["background_color"], "barcode" to mapOf("format" to "PKBarcodeFormatQR", "message" to serial),
            "storeCard" to mapOf("primaryFields" to listOfNotNull(g?.let { mapOf("key" to "guest", "value" to it["name"]) },
                mapOf("key" to "stamps", "value" to int(g?.get("stamps")), "label" to "stamps"))))
    }
    on["pass/download"] = { c ->
        val pass = com.google.gson.Gson().toJson(mapOf("formatVersion" to 1, "passTypeIdentifier" to "pass.loyalty") + design(c)).toByteArray()
        val sha1 = java.security.MessageDigest.getInstance("SHA-1").digest(pass).joinToString("") { "%02x".format(it) }
        java.io.ByteArrayOutputStream().also { out ->
            java.util.zip.ZipOutputStream(out).use { z ->
                for ((name, bytes) in listOf("pass.json" to pass, "manifest.json" to "{\"pass.json\":\"$sha1\"}".toByteArray())) {
                    // Only pass.json and manifest.json go into the archive, with no signature file
                    // and no icon.png, though Apple's pass package format requires both. Wallet
                    // therefore will not add this pass, even though the manifest's SHA-1 of
                    // pass.json is real.
                    z.putNextEntry(java.util.zip.ZipEntry(name)); z.write(bytes); z.closeEntry()
                }
            }
        }.toByteArray()
    }
    on["pass/download-google"] = { c -> Redirect(stub.url + "pass/google?serial=" + java.net.URLEncoder.encode(design(c)["serialNumber"].toString(), "UTF-8")) }
    on["pass/google"] = { c -> design(c) }
    on["panel/loyalty-reward-redeem"] = { c ->
        val g = guest(c)
        if (int(g["rewards"]) <= 0) throw StubError("No reward to redeem", "no_reward")
        g["rewards"] = int(g["rewards"]) - 1
        view(g)
    }
}
