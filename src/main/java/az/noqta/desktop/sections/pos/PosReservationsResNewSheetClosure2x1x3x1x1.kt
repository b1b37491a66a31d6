/*
 * Fetches the slots offered by panel/reservation-slots for the branch, the selected day and the
 * guest count, and replaces the sheet's slot list with them. Either outcome clears the chosen
 * slot, so a choice from the previous list never carries over.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.runtime.MutableState
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.objs
import az.noqta.desktop.ui.kit.DDate
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import java.time.LocalDate

/** Loads the free slots for the selected day and guest count. */
internal class PosReservationsResNewSheetClosure2x1x3x1x1(
    private val bid: Int,
    private val day: MutableState<LocalDate>,
    private val guests: MutableState<String>,
    private val chosen: MutableState<JsonObject?>,
    private val slots: MutableState<List<JsonObject>>,
    private val error: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The day goes out through DDate.ymd, and the guest count is the raw string from the form.
        when (val r = Api.get(
            "panel/reservation-slots",
            mapOf("branch_id" to bid, "date" to DDate.ymd(day.value), "guests" to guests.value),
        )) {
            is ApiResult.Ok -> {
                chosen.value = null
                slots.value = objs(r.result)
            }
            is ApiResult.Err -> {
                // On failure the list is emptied and the server message is stored as it is.
                chosen.value = null
                slots.value = emptyList()
                error.value = r.message
            }
        }
    }
}
