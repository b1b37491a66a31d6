package az.noqta.desktop.sections.settings

import az.noqta.desktop.core.b
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.ui.kit.DDate
import com.google.gson.JsonObject
import java.time.Duration
import java.time.LocalDateTime

/**
 * The salon's live-site connection as the Settings “Sayt // ədəd.az ünvanı”
 * card reads it. Parsed off [SetInfo]'s payload, not its own fetch.
 *
 * [name] is the subdomain; the card shows the URL `name.menu-host.example`.
 * The SSL note stays up while the site was activated less than 30 min ago;
 * older than that the warning clears on its own.
 */
data class SetSite(
    val exists: Boolean = false,
    val name: String = "",
    val live: Boolean = false,
    /** Site is live and still inside the 30-min window after activation (or has no activation time). */
    val sslNote: Boolean = false,
    /** radio picked from `subdomain.style`; 1 (plain) when unset. */
    val style: Int = 1,
    val aiConfigured: Boolean = false,
    val aiEnabled: Boolean = false,
    /** Menu-card feature toggles. Default true / null = on. */
    val cartEnabled: Boolean = true,
    val catAllEnabled: Boolean? = null,
    /** waiter-call notification permission — null when the server didn't
     *  send the field. */
    val waiterCall: Boolean? = null,
) {
    val url: String get() = "https://$name.menu-host.example"

    companion object {
        /**
         * Returns null when SetInfo yields no payload.
         */
        suspend fun load(force: Boolean = true): SetSite? =
            SetInfo.load(force)?.let(::from)

        fun from(info: JsonObject): SetSite {
            val sub = o(info, "subdomain")
            // A blank subdomain name means no site: every field keeps its default, so exists stays
            // false and cartEnabled stays true.
            if (sub.s("name").isBlank()) return SetSite()
            val live = sub.s("status") == "1"
            val grace = if (live) {
                val act = sub.s("activated_at")
                // No activation time → treat as fresh; unparseable → not fresh.
                if (act.isBlank()) true
                else DDate.parse(act)?.let {
                    // Counts as fresh only while under 1800 seconds, i.e. 30 minutes, since
                    // activation in Baku local time; an activation stamp in the future gives a
                    // negative duration and so also counts as fresh.
                    Duration.between(it, LocalDateTime.now(DDate.BAKU)).seconds < 1800
                } ?: false
            } else false
            return SetSite(
                exists = true,
                name = sub.s("name"),
                live = live,
                sslNote = grace,
                style = sub.i("style").let { if (it == 0) 1 else it },
                aiConfigured = live && info.b("ai_configured"),
                aiEnabled = sub.i("ai_waiter_enabled") == 1,
                cartEnabled = sub.i("cart_off") != 1,
                catAllEnabled = if (present(sub, "cat_all_off")) sub.i("cat_all_off") != 1 else null,
                waiterCall = if (present(sub, "waiter_call")) sub.i("waiter_call") == 1 else null,
            )
        }
    }
}
