package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.outlined.NotificationsActive
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.AppAudience
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.DesktopInfo
import az.noqta.desktop.core.PlanStore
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

/** Runs the [WaiterCalls] loop for the active branch while the session is
 *  allowed to receive waiter calls and the plan is not loyalty-only;
 *  otherwise clears all pending calls. */
@Composable
fun WaiterCallPoller() {
    val session = AppState.session
    val branch = session?.branch
    val wanted = WaiterCalls.wanted(session) && !PlanStore.info.loyaltyOnly
    // Keying on the token as well as the branch restarts the loop after a re-login on the same
    // branch. Any change to these keys cancels the running loop before the new effect starts.
    LaunchedEffect(session?.token, branch, wanted) {
        // When calls aren't wanted or there is no branch, pending calls are cleared so stale
        // banners don't outlive the session or plan change.
        if (wanted && branch != null) WaiterCalls.run(branch) else WaiterCalls.dismissAll()
    }
}

/** The stack of waiter-call banners — at most the 4 newest are shown.
 *  "Dismiss all" appears once there is more than one call. */
@Composable
fun WaiterCallBanners(modifier: Modifier = Modifier) {
    val calls = WaiterCalls.calls
    if (calls.isEmpty()) return
    Column(modifier.widthIn(max = 520.dp).padding(top = 14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // takeLast keeps the newest four, assuming calls are stored oldest first. Older calls stay
        // pending and are still counted on the dismiss-all button.
        calls.takeLast(4).forEach { c ->
            val time = if (c.created.length >= 16) " \u00b7 " + c.created.substring(11, 16) else ""
            Row(
                Modifier.fillMaxWidth().shadow(8.dp, RoundedCornerShape(12.dp))
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (c.isBill) NQ.Teal50 else NQ.White)
                    .border(1.dp, if (c.isBill) NQ.TealDark else NQ.Orange, RoundedCornerShape(12.dp))
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    if (c.isBill) Icons.AutoMirrored.Outlined.ReceiptLong else Icons.Outlined.NotificationsActive,
                    null, Modifier.size(24.dp),
                    if (c.isBill) NQ.TealDark else NQ.Orange
                )
                // The weight lets the text take the leftover width, keeping the dismiss button at
                // its natural size on the right.
                Column(Modifier.weight(1f)) {
                    Text(c.text, style = inter(15.sp, FontWeight.Bold, NQ.Black))
                    Text(tr("desk_wcall_title") + time, style = inter(12.sp, color = NQ.Gray))
                }
                DButton(tr("desk_wcall_dismiss"), kind = BtnKind.Primary, onClick = { WaiterCalls.dismiss(c) })
            }
        }
        // With one call its own dismiss button is enough, so the extra row would be redundant.
        if (calls.size > 1) Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            DButton(tr("desk_wcall_dismiss_all") + " \u00b7 " + calls.size, kind = BtnKind.Secondary, onClick = { WaiterCalls.dismissAll() })
        }
    }
}
