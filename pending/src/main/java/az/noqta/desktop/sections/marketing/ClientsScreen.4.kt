package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.b
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DError
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

import com.google.gson.JsonObject
import java.time.LocalDate

import kotlinx.coroutines.launch

@Composable
internal fun GuestCardSheet(guestId: Int, onClose: () -> Unit, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Starts in Loading, so the body shows a spinner until the first fetch finishes.
    var state by remember { mutableStateOf<Loadable<JsonObject>>(Loadable.Loading) }
    // Incremented by retry and by child edits to force a reload without changing guestId.
    var tick by remember { mutableStateOf(0) }

    var name by remember { mutableStateOf("") }; var email by remember { mutableStateOf("") }
    var birthday by remember { mutableStateOf<LocalDate?>(null) }; var tags by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }; var consent by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }; var error by remember { mutableStateOf<String?>(null) }
    var forgetting by remember { mutableStateOf(false) }

    // Keyed on guestId and tick, so bumping tick refetches the card; the form fields are filled
    // from the response before state flips to Loaded, so the editors never show empty values
    // first.
    LaunchedEffect(guestId, tick) {
        val r = Api.get("panel/guest-card", mapOf("id" to guestId))
        when (r) { is ApiResult.Ok -> fill(r.result.obj()); else -> {} }
        state = load(r) { it.obj() }
    }

    val g = state.loaded
    // A missing flag or an unloaded card counts as read-only, which hides export and forget and
    // disables submit.
    val canEdit = g?.b("can_edit") ?: false

    DSheet(
        title = g?.s("name")?.ifBlank { "—" } ?: wt("gcard_open"),
        onClose = onClose, onSubmit = if (canEdit) ({ save(scope, { busy = it }, { error = it }, guestId, onChanged,
            name, email, birthday, tags, note, consent, { s -> state = s }) }) else null,
        submitLabel = wt("guest_edit_save"), width = 680.dp, busy = busy, canSubmit = canEdit,
        error = error, secondary = {
            if (canEdit) {
                DButton(wt("gcard_export"), Icons.Outlined.FileDownload,
                    onClick = { scope.launch(block = ClientsScreenGuestCardSheetClosure4x1x1x1(g)) })
                DButton(wt("gcard_forget"), Icons.Outlined.PersonRemove, BtnKind.Danger,
                    onClick = { forgetting = true })
            }
        },
    ) {
        // Fields live in this composable rather than CardContent, so they survive the Loading
        // state during a reload.
        when (val s = state) {
            is Loadable.Loading -> Box(Modifier.fillMaxWidth().height(160.dp)) { DLoading() }
            is Loadable.Failed -> Box(Modifier.fillMaxWidth().height(200.dp)) { DError(s.message) { tick++ } }
            is Loadable.Loaded -> CardContent(s.value, canEdit, name, { name = it }, email, { email = it },
                birthday, { birthday = it }, tags, { tags = it }, note, { note = it }, consent, { consent = it },
                { tick++; onChanged() })
        }
    }

    // The confirmation sheet sits outside the card sheet, so it stacks on top while the card stays
    // mounted; closing it only clears the flag.
    if (forgetting) {
        // The forget action is only enabled once the user types the confirmation word
        var typed by remember { mutableStateOf("") }
        // On success the card also closes, since the guest it showed was removed.
        DSheet(wt("gcard_forget"), onClose = { forgetting = false },
            onSubmit = { forget(scope, { forgetting = false }, guestId) { onChanged(); onClose() } },
            submitLabel = wt("gcard_forget"), width = 460.dp, canSubmit = typed == "FORGET") {
            Text(wt("gcard_forget_confirm"), style = inter(14.sp, color = NQ.text2))
            DInput(typed, { typed = it }, Modifier.fillMaxWidth(), "FORGET")
        }
    }
}
