/*
 * Turns the guest edit dialog's text fields into a guest-update request and reports the outcome
 * through shared state and callbacks. Numeric fields that are empty or fail to parse fall back to
 * the guest's current values, so every field is always sent. The busy flag is cleared once the
 * reply arrives. Success shows a toast, refreshes and closes; failure writes a message inline.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.num

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/** Builds the guest-update body from the dialog fields and handles the outcome.
 *  OK → toast + refresh + close; ERR → inline message with a fallback text. */
internal class ClientsScreenGuestEditSheetClosure2x1x1(
    private val guest: Guest,
    private val onSaved: () -> Unit,
    private val onClose: () -> Unit,
    private val nameState: MutableState<String>,
    private val phoneState: MutableState<String>,
    private val visitsState: MutableState<String>,
    private val spentState: MutableState<String>,
    private val stampsState: MutableState<String>,
    private val pointsState: MutableState<String>,
    private val birthdayState: MutableState<LocalDate?>,
    private val groupState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val birthday = birthdayState.value?.let { DDate.ymd(it) }.orEmpty()
        val r = Api.post(
            "panel/guest-update",
            mapOf(
                "id" to guest.id,
                "name" to nameState.value,
                "phone" to phoneState.value,
                "visit_count" to (visitsState.value.num() ?: guest.visits).toInt().toString(),
                "total_spent" to Mkt.num(spentState.value.num() ?: guest.spent),
                "stamps" to (stampsState.value.num() ?: guest.stamps).toInt().toString(),
                "points" to Mkt.num(pointsState.value.num() ?: guest.points),
                "birthday" to birthday,
                "group_name" to groupState.value.trim(),
            ),
        )
        // Cleared before branching, so the dialog stops being busy on both outcomes.
        busyState.value = false
        // On error, a blank server message is replaced by the guest_update_failed text, so the
        // inline error is never empty.
        when (r) {
            is ApiResult.Ok -> {
                Toast.show(wt("guest_updated"))
                // onSaved runs before onClose, so the refresh is requested while the dialog is
                // still open.
                onSaved()
                onClose()
            }
            is ApiResult.Err -> errorState.value = r.message.ifBlank { wt("guest_update_failed") }
        }
    }
}
