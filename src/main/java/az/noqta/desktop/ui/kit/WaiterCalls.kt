package az.noqta.desktop.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppAudience
import az.noqta.desktop.core.DesktopInfo
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.present
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr

import com.google.gson.JsonObject

import java.awt.Toolkit

import kotlinx.coroutines.delay

object WaiterCalls {
    /** A live (not yet dismissed) call. */
    data class Call(
        val id: Int,
        val table: String,
        val kind: String,
        val pay: String,
        val created: String,
    ) {
        /**
         * Any kind other than "bill" is shown as a waiter call.
         */
        val isBill: Boolean get() = kind == "bill"

        /** Table-aware headline. */
        val text: String
            get() = if (isBill) {
                // An unknown or empty pay value adds no suffix.
                val pay = when (this.pay) {
                    "card" -> " (" + tr("desk_wcall_pay_card") + ")"
                    "cash" -> " (" + tr("desk_wcall_pay_cash") + ")"
                    else -> ""
                }
                tr("desk_wcall_bill", table) + pay
            } else {
                tr("desk_wcall_waiter", table)
            }

        /** Banner line. */
        val notifyText: String get() = (if (isBill) "🧾 " else "🔔 ") + text

        companion object {
            fun of(o: JsonObject) = Call(
                id = i(o, "id"),
                table = s(o, "table"),
                kind = s(o, "kind"),
                pay = s(o, "pay"),
                created = s(o, "created"),
            )
        }
    }

    /** The live floating calls (newest last). */
    val calls: SnapshotStateList<Call> = mutableStateListOf<Call>()

    /** Bumped on each incoming batch so the UI can flash. */
    var notifyTick by mutableStateOf(0)
        private set

    /** Newest call of the latest batch. */
    var lastNew: Call? = null
        private set

    fun dismiss(c: Call) {
        calls.remove(c)
    }

    fun dismissAll() {
        calls.clear()
    }

    const val POLL_MS = 10_000L

    /** Should this session poll? */
    fun wanted(s: Session?): Boolean = s != null
        && s.branch != null
        && (AppAudience.isBiznes() || !s.isEmployee || (s.canHall && s.can("hall")))

    /**
     * The next `after_id` watermark: the highest call id seen this round, never
     * going backwards (a fresh watermark, -1, adopts the server's head below).
     */
    fun nextAfter(afterId: Int, rows: List<Call>, lastId: Int): Int =
        maxOf(afterId, rows.maxOfOrNull { it.id } ?: lastId)

    /** Merge a batch, dedupe by id, fire the newest. */
    internal fun push(rows: List<Call>) {
        val known = calls.map { it.id }.toSet()
        val fresh = rows.filter { it.id !in known }
        // An all-duplicate batch returns here, leaving notifyTick and the beep untouched.
        if (fresh.isEmpty()) return
        calls.addAll(fresh)
        // This keeps at most 20 calls by dropping the oldest from the front.
        while (calls.size > 20) calls.removeAt(0) // bound the stack
        // This is the last row in the batch's own order.
        lastNew = fresh.last()
        notifyTick++
        runCatching { Toolkit.getDefaultToolkit().beep() }
    }

    /**
     * The venue's waiter-call switch. `true` = on, `false` = off, `null` = can't
     * tell (no subdomain object or no such field) — and callers treat null as on.
     */
    private suspend fun venueEnabled(force: Boolean): Boolean? =
        DesktopInfo.load(force)?.get("subdomain")?.takeIf { it.isJsonObject }?.asJsonObject?.let {
            if (present(it, "waiter_call")) i(it, "waiter_call") == 1 else null
        }

    /** Poll until cancelled. */
    suspend fun run(branchId: Int) {
        // A new run starts empty, so calls from an earlier branch do not carry over.
        calls.clear()
        var afterId = -1
        var cached: Boolean? = null
        var n = 0
        while (true) {
            // The switch rarely changes: refresh it every ~5 min, not per poll.
            if (n % 30 == 0) cached = venueEnabled(n > 0)
            n++
            if (cached != false) {
                // Clamp to >= 0 so the -1 seed never reaches the server.
                val env = Api.getWhole(
                    "panel/waiter-call-recent",
                    mapOf("branch_id" to branchId, "after_id" to maxOf(0, afterId)),
                    silent = false,
                )
                if (env.ok) {
                    // Rows with an id of 0 or below are dropped before they reach the watermark or
                    // the list.
                    val rows = objs(env.result).map(Call.Companion::of).filter { it.id > 0 }
                    val lastId = i(env.root, "last_id")
                    // On the first round the watermark is taken from the server's last_id and the
                    // rows are dropped, so calls made before polling began never appear.
                    if (afterId < 0) {
                        // First round: adopt the watermark, show nothing old.
                        afterId = lastId
                    } else {
                        // Only ids above the watermark are pushed, so a row the server sends again
                        // after a reconnect is not shown twice.
                        push(rows.filter { it.id > afterId })
                        // For example, afterId 5 with rows 6 and 8 gives 8. With no rows it gives
                        // max(5, last_id), so the watermark never moves back.
                        afterId = nextAfter(afterId, rows, lastId)
                    }
                }
            }
            // The delay runs even when the call is off or the request fails, so the loop never
            // spins without pausing.
            delay(POLL_MS)
        }
    }
}
