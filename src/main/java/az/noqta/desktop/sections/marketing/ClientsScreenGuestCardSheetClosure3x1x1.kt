/*
 * Posts the guest card's edited fields to the save endpoint and updates the shared Compose state
 * from the reply. The name, email, birthday, tags, note and consent values are sent together with
 * the guest id. The busy flag is cleared whatever the outcome. On success the server's reply
 * refills the fields and replaces the loaded guest, then a toast and onChanged run. On failure
 * only the error state is set.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.Toast

import com.google.gson.JsonObject

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/** Saves the card fields; OK → refill from the response + list refresh, ERR → inline message. */
internal class ClientsScreenGuestCardSheetClosure3x1x1(
    private val guestId: Int,
    private val onChanged: () -> Unit,
    private val nameState: MutableState<String>,
    private val emailState: MutableState<String>,
    private val birthdayState: MutableState<LocalDate?>,
    private val tagsState: MutableState<String>,
    private val noteState: MutableState<String>,
    private val consentState: MutableState<Boolean>,
    private val busyState: MutableState<Boolean>,
    private val guestState: MutableState<Loadable<JsonObject>>,
    private val errorState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A missing birthday is sent as an empty string rather than left out of the body; a set
        // date is formatted by DDate.ymd.
        val birthday = birthdayState.value?.let { DDate.ymd(it) }.orEmpty()
        val r = Api.post(
            "panel/guest-save",
            mapOf(
                "id" to guestId,
                "name" to nameState.value,
                "email" to emailState.value,
                "birthday" to birthday,
                "tags" to tagsState.value,
                "note" to noteState.value,
                "mkt_ok" to if (consentState.value) "1" else "0",
            ),
        )
        // Cleared before branching, so both the success and the error path end with the form no
        // longer busy.
        busyState.value = false
        when (r) {
            is ApiResult.Ok -> {
                val ng = obj(r.result)
                // An empty reply object leaves the fields and guestState untouched, but the toast
                // and onChanged still run.
                if (ng.size() > 0) {
                    // The reply is marked editable before it refills the fields and becomes the
                    // Loaded guest.
                    ng.addProperty("can_edit", true)
                    guestCardSheetFill(nameState, emailState, birthdayState, tagsState, noteState, consentState, ng)
                    guestState.value = Loadable.Loaded(ng)
                }
                Toast.show(wt("gcard_saved"))
                onChanged()
            }
            is ApiResult.Err -> errorState.value = r.message
        }
    }
}
