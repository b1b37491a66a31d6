/*
 * Posts the new-reservation form to panel/reservation-create, building the request from the branch
 * id bid, the chosen slot object c and the sheet's mutable form fields. On success it shows a
 * toast and calls onCreated. On failure it writes a message into error. Both outcomes are reported
 * back only through the shared MutableState values.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope

/** Submits a new reservation for the chosen slot. An empty phone is sent as empty. */
internal class PosReservationsResNewSheetClosure1x1x1(
    private val bid: Int,
    private val c: JsonObject,
    private val onCreated: (String) -> Unit,
    private val guests: MutableState<String>,
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val comment: MutableState<String>,
    private val email: MutableState<String>,
    private val tableId: MutableState<Int>,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The name is trimmed but guests, comment and email go out as typed. A tableId of 0 is
        // sent as an empty table_id, so 0 means no table, while 7 is sent as "7".
        when (val r = Api.post(
            "panel/reservation-create",
            mapOf(
                "branch_id" to bid,
                "date" to s(c, "start").take(10),
                "time" to s(c, "time"),
                "guests" to guests.value,
                "name" to name.value.trim(),
                "phone" to phone.value.let { if (it.isEmpty()) "" else AzPhone.format(it) },
                "comment" to comment.value,
                "email" to email.value,
                "table_id" to tableId.value.let { if (it == 0) "" else it.toString() },
            ),
        )) {
            // The created reservation's start date is handed to the caller.
            is ApiResult.Ok -> {
                // Whichever way the call ends, busy goes back to false.
                busy.value = false
                Toast.show(wt("res_created"))
                onCreated(s(obj(r.result), "start").take(10))
            }
            is ApiResult.Err -> {
                busy.value = false
                // A blank server message falls back to wt("res_err_generic"), so error never ends
                // up blank on this path.
                error.value = r.message.ifBlank { wt("res_err_generic") }
            }
        }
    }
}
