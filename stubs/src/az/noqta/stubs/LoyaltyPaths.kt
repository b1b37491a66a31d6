package az.noqta.stubs

// Stands in for the back end's loyalty stamp cards (panel/loyalty-*): a guest found by card serial
// collects stamps toward the card that panel/loyalty-card-save stored; each full card becomes one
// reward to redeem.

import java.time.LocalDateTime

internal fun StubStore.loyaltyPaths() {
    fun card(): Rec = all("loyalty-card").lastOrNull() ?: throw StubError("No loyalty card", "no_card")
    fun count(): Int = card()["stamp_count"]?.toString()?.toIntOrNull()?.takeIf { it > 0 } ?: throw StubError("No stamp card", "no_card")
    fun int(v: Any?): Int = v?.toString()?.toIntOrNull() ?: 0
    fun guest(c: Call): Rec = all("guest").firstOrNull {
        (c.s("serial").isNotBlank() && it["serial"].toString() == c.s("serial")) || it["id"].toString() == c.s("guest_id")
    } ?: throw StubError("Card not found", "not_found")
    fun view(g: Rec, added: Int = 0, earned: Int = 0) = mapOf(
        "id" to g["id"], "name" to g["name"], "serial" to g["serial"], "stamps" to int(g["stamps"]),
        "stamp_count" to count(), "reward" to card()["stamp_reward"], "rewards_available" to int(g["rewards"]),
        "last_at" to g["last_at"], "added" to added, "rewards" to earned,
        "phone" to g["phone"], "discount_pct" to (cardLevel(g)?.get("pct") ?: 0.0),
    )
    on["panel/loyalty-guest-lookup"] = { c -> view(guest(c)) }
    on["panel/loyalty-stamp-scan"] = { c ->
        val g = guest(c)
        val qty = int(c.p["qty"]).coerceAtLeast(1)
        val total = int(g["stamps"]) + qty
        g["stamps"] = total % count()
        g["rewards"] = int(g["rewards"]) + total / count()
        g["last_at"] = LocalDateTime.now(BAKU).toString().take(16).replace('T', ' ')
        view(g, qty, total / count())
    }
    on["panel/loyalty-reward-redeem"] = { c ->
        val g = guest(c)
        if (int(g["rewards"]) <= 0) throw StubError("No reward to redeem", "no_reward")
        g["rewards"] = int(g["rewards"]) - 1
        view(g)
    }
}
