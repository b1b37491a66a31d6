package az.noqta.desktop.ui.kit

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.tr
import com.google.gson.JsonElement
import kotlin.math.floor

/**
 * Global fiscal-shift reminder state.
 *
 * An `object` holding Compose state, so observers recompose whenever the
 * poll updates [alerts] or [dismissed].
 */
object FiscalShiftAlerts {
    /** Poll interval: 5 minutes. */
    const val POLL_MS = 300_000L

    /**
     * The setter is private so only a poll or clear can replace the list.
     */
    var alerts by mutableStateOf(emptyList<FShiftAlert>())
        private set

    /**
     * Signature of the last alert set the user dismissed. Polling is only
     * silenced while the exact same alert set is on screen — as soon as a
     * branch climbs a fresh threshold (+1h) the signature changes, so the
     * banner pops up once on its own.
     */
    private var dismissed by mutableStateOf<String?>(null)

    /** Alerts to render — empty once the current set was dismissed. */
    val visible: List<FShiftAlert>
        get() = alerts.takeIf { it.isNotEmpty() && signature(it) != dismissed }.orEmpty()

    /** Parse the `panel/fiscal-shift-alerts` envelope result (a JSON array of alert objects). */
    fun parse(result: JsonElement): List<FShiftAlert> = objs(result).map { o ->
        FShiftAlert(
            branchId = i(o, "branch_id"),
            branchTitle = s(o, "branch_title"),
            hours = d(o, "hours"),
            openedAt = s(o, "opened_at"),
            over = b(o, "over"),
        )
    }

    /** Stable identity of an alert set, ignoring sub-hour drift in [FShiftAlert.hours]. */
    fun signature(list: List<FShiftAlert>): String =
        list.joinToString("|") { "${it.branchId}:${floor(it.hours).toInt()}:${it.over}" }

    /** The banner body: one translated line per alert. */
    fun text(list: List<FShiftAlert>): String = list.joinToString(" · ") { a ->
        val who = if (list.size > 1 && a.branchTitle.isNotBlank()) "${a.branchTitle}: " else ""
        // Hours are floored, so 2.9 hours shows as 2, matching the whole-hour steps used by
        // signature.
        val msg = if (a.over) tr("desk_fshift_over", floor(a.hours).toInt()) else tr("desk_fshift_warn", floor(a.hours).toInt())
        "$who$msg" + (if (a.openedAt.isNotBlank()) " (${tr("desk_fshift_since", a.openedAt)})" else "")
    }

    /** × — hide the banner until the alert set changes. */
    fun dismiss() { dismissed = signature(alerts) }

    /**
     * Clearing leaves the dismissed signature, so the same set stays hidden if a later poll
     * returns it again.
     */
    fun clear() { alerts = emptyList() }

    /** One poll tick; alerts are replaced only on a successful response. */
    suspend fun poll() {
        // A failed call after the retries leaves the previous alerts in place rather than blanking
        // the banner.
        val r = Api.getWhole("panel/fiscal-shift-alerts", retries = 20)
        // An empty successful result clears the alerts, which also hides the banner.
        if (r.ok) alerts = parse(r.result)
    }
}
