package az.noqta.desktop.core

import com.google.gson.JsonElement
import com.google.gson.JsonObject

/**
 * What the current plan allows: feature locks, hidden selectors, usage quotas,
 * device limits and the tier ladder, as sent by the server.
 */
data class PlanInfo(
    val plan: String? = null,
    val name: String = "",
    val level: Int = 0,
    val price: Int = 0,
    val free: Boolean = false,
    /** Tab key -> min plan key to unlock. */
    val tabs: Map<String, String> = emptyMap(),
    /** Admin-screen section key -> min plan key to unlock. */
    val sections: Map<String, String> = emptyMap(),
    /** Action key -> min plan key to unlock. */
    val actions: Map<String, String> = emptyMap(),
    /** Full-page key -> min plan key to unlock. */
    val pages: Map<String, String> = emptyMap(),
    /** Button selector -> min plan key to unlock. */
    val buttons: Map<String, String> = emptyMap(),
    /** Selectors hidden for this plan. */
    val hide: List<String> = emptyList(),
    val aiUsed: Int = 0,
    val aiMax: Int = 0,
    val assistUsed: Int = 0,
    val assistMax: Int = 0,
    val devPos: PlanDevices? = null,
    val devKds: PlanDevices? = null,
    val tiers: List<PlanTier> = emptyList(),
    val upgradeUrl: String? = null,
    /** Plan-comparison page URL. */
    val compareUrl: String? = null,
    // ── server-provided texts ──
    val lockedMsg: String = "",
    val lockedTitle: String = "",
    val freeText: String = "",
    val freeSave: String = "",
    /** Loyalty-only tenant: the server sent no plan but flagged loyalty_only. */
    val loyaltyOnly: Boolean = false,
) {
    /** True when the server sent a plan. */
    val active: Boolean get() = plan != null
    /** True when any hide entry mentions the margin floor. */
    val marginMinHidden: Boolean get() = active && hide.any { it.contains("margin_min") }

    /** Index of the tenant's own plan in [tiers]. */
    val levelIndex: Int get() = (level - 1).coerceIn(0, (tiers.size - 1).coerceAtLeast(0))
    /** Features of every tier up to and including the tenant's plan. */
    val included: List<String> get() =
        tiers.take(level.coerceAtLeast(0)).flatMap { it.features }
    /** Gaps listed on the tenant's own tier. */
    val notIncluded: List<String> get() = tiers.getOrNull(level - 1)?.notIncluded.orEmpty()
    /** Tiers above the current plan. */
    val higherTiers: List<PlanTier> get() = tiers.drop(level.coerceAtLeast(0))
    /** AI chat quota of the tenant's own tier, else [aiMax]. */
    val aiChats: Int get() = tiers.getOrNull(level - 1)?.aiChats ?: aiMax

    /** Minimum plan needed for a key we recognise, else null = no upgrade prompt.
     *  Checks tabs first, then admin sections, then pages and the login action. */
    fun needFor(id: String): String? {
        // Without a plan nothing is ever locked. This guard keeps stale lock maps from prompting
        // when plan is null.
        if (!active) return null
        // Tabs win over sections when a key appears in both. Pages and the login action are
        // consulted only for their fixed ids.
        return tabs[id]
            ?: sections[id]
            ?: when (id) {
                "kitchen" -> pages["kitchen"]
                "hall"    -> pages["hall"]
                "login"   -> actions["login"]
                else      -> null
            }
    }
    /** Min plan that unlocks the button with [selector], else null. */
    fun needForButton(selector: String): String? =
        if (active) buttons[selector] else null
    /** True when [selector] is plan-hidden via the hide list. */
    fun hidden(selector: String): Boolean = active && selector in hide

    /** A tier in the ladder by key, or null. */
    fun tier(key: String): PlanTier? = tiers.firstOrNull { it.key == key }
    /**
     * The key is upper-cased when the tier is unknown or its name is blank, e.g. "pro" becomes
     * "PRO".
     */
    fun tierName(key: String): String =
        tier(key)?.name?.takeIf { it.isNotBlank() } ?: key.uppercase()
    /**
     * 0 stands for both a free tier and an unknown key. Callers cannot tell them apart from this
     * value.
     */
    fun tierPrice(key: String): Int = tier(key)?.price ?: 0

    /** Upgrade prompt for a locked surface: the server template, else the
     *  translated default, filled with the needed tier's name and price. */
    fun lockedText(need: String): String {
        // A blank server template counts as absent, so whitespace from the server falls back to
        // the translated default instead of showing an empty prompt.
        val tmpl = lockedMsg.ifBlank { wt("plan_locked_msg") }
        // The template is filled with the tier's display name and then its price. If the key is
        // not in the ladder, the price is 0 and the name is the upper-cased key.
        return I18n.fmt(tmpl, tierName(need), tierPrice(need))
    }

    /** Server upgrade link with the `%PLAN%`/`%25PLAN%25` placeholder replaced by
     *  [tierName]; null when the server sent no URL. */
    fun upgradeLink(tierName: String): String? = upgradeUrl?.takeIf { it.isNotBlank() }
        ?.replace("%25PLAN%25", tierName)?.replace("%PLAN%", tierName)

    /**
     * NONE has plan = null, so active is false and every lock query answers "unlocked".
     */
    companion object {
        val NONE = PlanInfo()

        /** String entries of [o], blank values dropped. */
        private fun strMap(o: JsonObject): Map<String, String> = o.entrySet()
            .mapNotNull { (k, v) -> v.str().takeIf { it.isNotBlank() }?.let { k to it } }
            .toMap()

        /** Device limit and list under [kind], or null when absent. */
        private fun devices(o: JsonObject, kind: String): PlanDevices? {
            // A missing block gives null rather than an empty PlanDevices, so callers can tell "no
            // limit sent" apart from "limit 0 with no devices".
            if (!o.present(kind)) return null
            val d = o.o(kind)
            return PlanDevices(
                d.i("limit"),
                d.os("list").map { PlanDevice(it.i("id"), it.s("label"), it.s("last_seen")) },
            )
        }

        // A null or non-object payload goes through obj() and is treated like a response without a
        // plan.
        fun parse(json: JsonElement?): PlanInfo {
            // Every field below is read leniently, so a malformed response yields defaults rather
            // than an exception.
            val r = json.obj()
            val loyaltyOnly = r.b("loyalty_only")
            // A blank or absent plan ends parsing here, so locks, quotas and tiers from that
            // response are ignored.
            val plan = r.sn("plan")
                ?: return if (loyaltyOnly) NONE.copy(loyaltyOnly = true) else NONE
            // The locks, texts and devices objects are read once here and shared by the lookups
            // below. An absent object is read like an empty one, so each field falls back to its
            // default.
            val locks = r.o("locks")
            val texts = r.o("texts")
            val dev = r.o("devices")
            return PlanInfo(
                plan = plan, level = r.i("level"), name = r.s("name").ifBlank { plan.uppercase() },
                price = r.i("price"), free = r.b("free"),
                tabs = strMap(locks.o("tabs")), sections = strMap(locks.o("sections")),
                actions = strMap(locks.o("actions")), pages = strMap(locks.o("pages")),
                buttons = strMap(locks.o("buttons")),
                hide = locks.a("hide").map { it.str() }.filter { it.isNotBlank() },
                aiUsed = r.o("ai").i("used"), aiMax = r.o("ai").i("max"),
                assistUsed = r.o("assist").i("used"), assistMax = r.o("assist").i("max"),
                devPos = devices(dev, "pos"), devKds = devices(dev, "kds"),
                tiers = r.os("tiers").map {
                    // A tier with a blank name falls back to its upper-cased key, the same rule
                    // tierName applies, so the ladder never shows an empty heading.
                    PlanTier(it.s("key"),
                        it.s("name").ifBlank { it.s("key").uppercase() },
                        it.i("price"), it.s("tagline"), it.s("plus"),
                        it.a("features").map { x -> x.str() }.filter { s -> s.isNotBlank() },
                        it.i("ai_chats"),
                        it.a("not_included").map { x -> x.str() }.filter { s -> s.isNotBlank() },
                        it.i("pos"), it.i("kds"))
                },
                upgradeUrl = r.sn("upgrade_url"),
                compareUrl = r.sn("compare_url"),
                lockedMsg = texts.s("locked_msg"), lockedTitle = texts.s("locked_title"),
                freeText = texts.s("free"), freeSave = texts.s("free_save"),
                loyaltyOnly = loyaltyOnly,
            )
        }

        /** Reorder [items] so unlocked ones come first and [locked] ones last,
         *  each group keeping its original order. */
        fun <T> openFirst(items: List<T>, locked: (T) -> Boolean): List<T> =
            items.filterNot(locked) + items.filter(locked)
    }
}
