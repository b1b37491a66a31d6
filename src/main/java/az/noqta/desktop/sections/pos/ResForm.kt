/*
 * Holds the editable state of the reservation settings form, built from a JSON object and turned
 * back into a flat map for sending. The constructor seeds Compose state fields and maps from the
 * JSON, falling back to fixed defaults for blank or missing values. The init block fills per-day
 * hours and the numeric text fields in f. form then reads the current state and converts it to
 * strings, JSON text and numbers keyed by the same names it was read from.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import az.noqta.desktop.core.a
import az.noqta.desktop.core.arr
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.int_
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.ui.kit.num
import com.google.gson.Gson
import com.google.gson.JsonObject

/** Rezervasyon ayarları formunun durumu. */
class ResForm(c: JsonObject) {
    // ── Temel ────────────────────────────────────────────────────────────────
    var enabled by mutableStateOf(i(c, "enabled") != 0)
    /**
     * Filled in init for each day 1 to 7, so every day key is present after construction.
     */
    val open = mutableStateMapOf<Int, Boolean>()        // gün(1-7) açık mı
    val from = mutableStateMapOf<Int, String>()         // gün açılış
    val to = mutableStateMapOf<Int, String>()           // gün kapanış
    /**
     * Sent back as a JSON array in form, in list order.
     */
    var closed by mutableStateOf<List<String>>(a(c, "closed_dates").map { str(it) })
    /**
     * Kept as text and sent unchanged; it is not part of f, so form does not normalise it.
     */
    var slotStep by mutableStateOf(s(c, "slot_step").ifBlank { "30" })

    // ── Süre / kapasite ──────────────────────────────────────────────────────
    val f = mutableStateMapOf<String, String>() // sayısal alanların metin hâli
    /**
     * Both values stay text so they can be edited; form turns each into an Int, with non-numeric
     * text becoming 0, so ("4", "abc") is sent as min_guests 4, minutes 0.
     */
    var rules by mutableStateOf<List<Pair<String, String>>>(               // (min_kişi, dakika)
        os(c, "duration_rules").map { i(it, "min_guests").toString() to i(it, "minutes").toString() },
    )

    // ── Masa atama ───────────────────────────────────────────────────────────
    var tableChoice by mutableStateOf(s(c, "table_choice").ifBlank { "auto" })

    // ── Onay ─────────────────────────────────────────────────────────────────
    var confirmMode by mutableStateOf(s(c, "confirm_mode").ifBlank { "auto" })
    var timeoutAction by mutableStateOf(s(c, "confirm_timeout_action").ifBlank { "decline" })

    // ── Ödeme ────────────────────────────────────────────────────────────────
    var payMode by mutableStateOf(s(c, "pay_mode").ifBlank { "free" })
    var payPer by mutableStateOf(s(c, "pay_per").ifBlank { "booking" })
    var payWhen by mutableStateOf(s(c, "pay_when").ifBlank { "always" })
    /**
     * Being sets, duplicates collapse; form sends them sorted.
     */
    var payDays by mutableStateOf(a(c, "pay_days").map { int_(it) }.toSet())
    var payZones by mutableStateOf(a(c, "pay_zones").map { str(it) }.toSet())
    var fiscalMode by mutableStateOf(s(c, "fiscal_mode").ifBlank { "on_close" })

    // ── İptal & no-show ──────────────────────────────────────────────────────
    // (cancel_free_hours / late_cancel_keep / noshow_grace / noshow_limit / noshow_deposit f'te tutulur)

    // ── Bildirimler ──────────────────────────────────────────────────────────
    var sms by mutableStateOf(i(c, "sms_enabled") != 0)
    // (remind_hours f'ten okunur)

    init {
        // Saatler
        val h = o(c, "hours")
        for (d in 1..7) {
            // Only the first window of each day is read; any later windows are dropped and are not
            // sent back.
            val win = a(h, d.toString()).firstOrNull()?.let { arr(it) }
            // A day counts as open only when its first window has at least two entries.
            open[d] = win != null && win.size() >= 2
            // A one-entry window still supplies the opening time, though the day is marked closed.
            from[d] = win?.firstOrNull()?.let { str(it) } ?: "10:00"
            // Falls back to 23:00 unless the window has two entries, matching the open check
            // above.
            to[d] = if (win != null && win.size() >= 2) str(win[1]) else "23:00"
        }
        // Sayısal alanlar (c'de yoksa varsayılan)
        val numericDefaults = mapOf(
            "duration" to "90", "buffer" to "15", "lead_minutes" to "60", "horizon_days" to "30",
            "min_guests" to "1", "max_guests" to "8", "online_share" to "100",
            "confirm_timeout" to "30", "pay_amount" to "0", "hold_minutes" to "15",
            "pay_min_guests" to "0", "cancel_free_hours" to "24", "late_cancel_keep" to "100",
            "noshow_grace" to "20", "noshow_limit" to "0", "noshow_deposit" to "0",
            "remind_hours" to "2",
        )
        // After init, f holds these 17 keys: those present in c are taken through numText, the
        // rest get their default text.
        numericDefaults.forEach { (k, def) -> f[k] = if (c.has(k)) numText(d(c, k)) else def }
    }

    /** Form değerlerini gönderilecek haritaya çevirir. */
    fun form(bid: Int): Map<String, Any> {
        val g = Gson()
        // Closed days map to an empty list and open days to one window, e.g. day 3 open
        // 09:00–22:00 gives "3" to [["09:00","22:00"]].
        val hours = (1..7).associate { d ->
            d.toString() to if (open[d] == true) listOf(listOf(from[d] ?: "10:00", to[d] ?: "23:00")) else emptyList()
        }
        val rulesArr = rules.map { (min, m) -> mapOf("min_guests" to (min.toIntOrNull() ?: 0), "minutes" to (m.toIntOrNull() ?: 0)) }
        // Flags are sent as "1"/"0", and collections as JSON text; sets are sorted so the output
        // order does not depend on set order.
        val out = mutableMapOf<String, Any>(
            "branch_id" to bid,
            "enabled" to if (enabled) "1" else "0",
            "sms_enabled" to if (sms) "1" else "0",
            "hours" to g.toJson(hours),
            "closed_dates" to g.toJson(closed),
            "duration_rules" to g.toJson(rulesArr),
            "pay_days" to g.toJson(payDays.sorted()),
            "pay_zones" to g.toJson(payZones.sorted()),
            "slot_step" to slotStep,
            "table_choice" to tableChoice,
            "confirm_mode" to confirmMode,
            "confirm_timeout_action" to timeoutAction,
            "pay_mode" to payMode,
            "pay_per" to payPer,
            "pay_when" to payWhen,
            "fiscal_mode" to fiscalMode,
        )
        // f entries are added last, so any key shared with a fixed entry above takes f's value.
        f.keys.forEach { k -> out[k] = formValue(k) }
        return out
    }

    /** Sayısal alanın metnini numText ile normalleştirir; sayı değilse olduğu gibi döner. */
    private fun formValue(k: String): String {
        // A key missing from f is sent as an empty string.
        val raw = f[k] ?: return ""
        // When num returns null, the raw text is sent unchanged.
        return raw.num()?.let { numText(it) } ?: raw
    }
}
