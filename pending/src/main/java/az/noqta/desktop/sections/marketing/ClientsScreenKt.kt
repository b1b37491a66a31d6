/*
 * Shows one guest's card in a wide sheet. GuestCardSheet loads the record by id, keeps the
 * edit-form fields in its own remembered state, and hands values plus setter callbacks to
 * CardContent, which draws either editable fields or read-only rows depending on the permission
 * check. Save and forget both run in the sheet's coroutine scope. A successful save calls
 * onChanged, and a successful forget calls onChanged and then onClose. A failure of either lands
 * in err and shows as a banner under the loaded card. Reloading is driven by bumping a counter
 * that the load effect is keyed on.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.Switch
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.o
import az.noqta.desktop.core.s
import az.noqta.desktop.core.str
import az.noqta.desktop.ui.kit.AppButton
import az.noqta.desktop.ui.kit.AppColors
import az.noqta.desktop.ui.kit.AppField
import az.noqta.desktop.ui.kit.AppSheet
import az.noqta.desktop.ui.kit.Banner
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DateField
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.SkeletonCard
import az.noqta.desktop.ui.kit.Stat
import az.noqta.desktop.ui.kit.Variant
import com.google.gson.JsonObject
import java.time.LocalDate
import kotlinx.coroutines.launch

/** Guest card; the edit form is shown behind [canEdit]. */
@Composable
internal fun GuestCardSheet(guestId: Int, onClose: () -> Unit, onChanged: () -> Unit) {
    // Keyed on guestId, so opening another guest starts again from Loading; the form fields below
    // are not keyed and keep the previous guest's values until fill runs after the new load.
    val state = remember(guestId) { mutableStateOf<Loadable<JsonObject>>(Loadable.Loading) }
    // Reload counter: CardContent's onReload increments it, and because it is a key of the load
    // effect, each increment fetches the guest again.
    val tick = remember { mutableStateOf(0) }
    // Read during composition; it gates the save button, the forget button, and the choice between
    // the edit form and the read-only rows.
    val canEdit = Session.can(Cap.MARKETING_CLIENTS)

    // Edit-form state.
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val birthday = remember { mutableStateOf<LocalDate?>(null) }
    val tags = remember { mutableStateOf("") }
    val note = remember { mutableStateOf("") }
    val consent = remember { mutableStateOf(false) }
    // True while an update is in flight; it disables the save button and swaps its label, and the
    // finally block always clears it.
    val busy = remember { mutableStateOf(false) }
    val err = remember { mutableStateOf<String?>(null) }
    // True while the confirmation dialog is open; it also disables the forget button so only one
    // dialog exists.
    val forgetting = remember { mutableStateOf(false) }
    val scope = androidx.compose.runtime.rememberCoroutineScope()

    // Copies a loaded guest into the edit-form state.
    fun fill(g: JsonObject) {
        name.value = s(g, "name")
        email.value = s(g, "email")
        birthday.value = DDate.parseYmd(s(g, "birthday"))
        tags.value = a(g, "tags").joinToString(", ") { str(it) }
        note.value = s(g, "note")
        consent.value = b(o(g, "consent"), "ok")
    }

    // Each run first sets Loading, so a reload shows the skeleton again; fill runs only on
    // success, so after a failed load the form keeps its last values, and a null exception message
    // falls back to the fixed text.
    LaunchedEffect(guestId, tick.value) {
        state.value = Loadable.Loading
        try {
            val g = MarketingApi.guest(guestId)
            state.value = Loadable.Ok(g)
            fill(g)
        } catch (e: Exception) {
            state.value = Loadable.Err(e.message ?: "Yüklənmədi")
        }
    }

    // Title and subtitle come from the record only in the Ok state; otherwise the title is the
    // fixed fallback and the subtitle is null.
    AppSheet(
        onDismiss = onClose, wide = true,
        title = (state.value as? Loadable.Ok)?.value?.let { s(it, "name") } ?: "Müştəri",
        subtitle = (state.value as? Loadable.Ok)?.value?.let { "Səviyyə: ${s(it, "level")} · ${s(it, "phone")}" },
        actions = {
            if (canEdit) AppButton(if (busy.value) "Yadda saxlanır…" else "Yadda saxla",
                enabled = !busy.value,
                onClick = {
                    busy.value = true; err.value = null
                    scope.launch {
                        try {
                            // Blank email and note are sent as null, while a blank name is sent as
                            // an empty string; tags such as "vip, ,latte-fan," become
                            // ["vip","latte-fan"] because empty pieces are dropped after trimming.
                            MarketingApi.updateGuest(
                                guestId,
                                GuestUpdate(
                                    name = name.value.trim(),
                                    email = email.value.trim().ifBlank { null },
                                    // Format as yyyy-MM-dd.
                                    birthday = birthday.value?.format(
                                        java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd")
                                    ),
                                    tags = tags.value.split(',').map { it.trim() }.filter { it.isNotEmpty() },
                                    note = note.value.trim().ifBlank { null },
                                    marketingConsent = consent.value,
                                ),
                            )
                            // Reached only if the update returned without throwing; the sheet does
                            // not bump tick here, so the card shows the form state rather than a
                            // fresh fetch.
                            onChanged()
                        } catch (e: Exception) { err.value = e.message } finally { busy.value = false }
                    }
                })
            // Only users who can edit the guest card may forget a guest.
            if (canEdit) AppButton("Məni unut", variant = Variant.DANGER, enabled = !forgetting.value,
                onClick = { forgetting.value = true })
            AppButton("Bağla", variant = Variant.GHOST, onClick = onClose)
        },
    ) {
        when (val s = state.value) {
            Loadable.Loading -> SkeletonCard()
            is Loadable.Err -> ServiceLevelEmptyState(s.message)
            is Loadable.Ok -> {
                CardContent(
                    g = s.value, canEdit = canEdit,
                    name = name.value, onName = { name.value = it },
                    email = email.value, onEmail = { email.value = it },
                    birthday = birthday.value, onBirthday = { birthday.value = it },
                    tags = tags.value, onTags = { tags.value = it },
                    note = note.value, onNote = { note.value = it },
                    consent = consent.value, onConsent = { consent.value = it },
                    onReload = { tick.value++ },
                )
                // The error banner lives inside the Ok branch, so a save or forget error is only
                // visible while a loaded guest is shown.
                if (err.value != null) {
                    Spacer(Modifier.size(12.dp))
                    Banner(err.value!!)
                }
            }
        }
    }

    // Confirmation for forgetting the guest.
    if (forgetting.value) ConfirmDialog(
        title = "Müştərini tamamilə sil (KVKK)?",
        text = "Ad, e-posta, telefon və эл. poçt təyinatları çıxarılacaq; " +
            "tarixçə (rezervlər/sifarişlər) anonim saxlanılacaq. Bu geri qaytarılmır.",
        onConfirm = {
            forgetting.value = false
            scope.launch {
                // If forgetGuest throws, onChanged and onClose do not run, the message goes to err
                // and the sheet stays open.
                try {
                    MarketingApi.forgetGuest(guestId)
                    // The parent is notified before the sheet is asked to close.
                    onChanged(); onClose()
                } catch (e: Exception) { err.value = e.message }
            }
        },
        onDismiss = { forgetting.value = false },
    )
}

/**
 * Stateless renderer: every edited value arrives as a parameter and every change goes out through
 * its callback, while g supplies the stats, the read-only rows and the extras section.
 */
@Composable
internal fun CardContent(
    g: JsonObject, canEdit: Boolean,
    name: String, onName: (String) -> Unit,
    email: String, onEmail: (String) -> Unit,
    birthday: LocalDate?, onBirthday: (LocalDate?) -> Unit,
    tags: String, onTags: (String) -> Unit,
    note: String, onNote: (String) -> Unit,
    consent: Boolean, onConsent: (Boolean) -> Unit,
    onReload: () -> Unit,
) {
    // Three stats share the row equally through weight(1f), with fixed 8dp gaps between them.
    Row(Modifier.fillMaxWidth()) {
        Stat("Ziyarətlər", Mkt.num(d(g, "visits")), modifier = Modifier.weight(1f))
        Spacer(Modifier.size(8.dp))
        Stat("Xərclər", Mkt.azn(d(g, "spend")), color = AppColors.Accent, modifier = Modifier.weight(1f))
        Spacer(Modifier.size(8.dp))
        Stat("Bal", Mkt.num(d(g, "points")), color = AppColors.Brand, modifier = Modifier.weight(1f))
    }
    Spacer(Modifier.size(12.dp))
    SectionTitle("Məlumatlar")

    // Marketing consent banner.
    if (!consent && !canEdit) {
        Spacer(Modifier.size(8.dp))
        // Shown only in read-only mode when consent is false; consent here is the form value that
        // fill copied from the record.
        Banner("Bu müştəri marketinq üçün razılıq vermir", variant = Variant.DANGER)
    }

    // Editors get input fields bound to the sheet's state, and everyone else gets plain rows read
    // straight from g.
    if (canEdit) {
        // Editable form.
        AppField("Ad", name, onValueChange = onName, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.size(6.dp))
        AppField("Эл. poçt", email, onValueChange = onEmail, placeholder = { Text("ad@example.com") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.size(6.dp))
        DateField(birthday, onBirthday, label = "Doğum günü")
        Spacer(Modifier.size(6.dp))
        AppField("Etiketlər (vergüllə)", tags, onValueChange = onTags, placeholder = { Text("vip, latte-fan") }, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.size(6.dp))
        AppField("Qeyd", note, onValueChange = onNote, singleLine = false, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.size(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Toggling calls onConsent, which writes the sheet's consent state and is sent as
            // marketingConsent on the next save.
            Switch(consent, onCheckedChange = onConsent)
            Spacer(Modifier.size(8.dp))
            Text("Marketinq üçün razıyam (KVKK)")
        }
    } else {
        // Read-only rows.
        LineRow("Ad", s(g, "name"))
        LineRow("Telefon", s(g, "phone"))
        LineRow("Эл. poçt", s(g, "email").ifBlank { "—" })
        // The birthday is shown as stored, unlike the extras below, which go through Mkt.dmy.
        LineRow("Doğum günü", s(g, "birthday").ifBlank { "—" })
        // City falls back to location and then to a dash, e.g. city "" with location "Bakı" shows
        // "Bakı".
        LineRow("Şəhər", s(g, "city").ifBlank { s(g, "location") }.ifBlank { "—" })
        LineRow("Etiketlər", a(g, "tags").joinToString(", ") { str(it) }.ifBlank { "—" })
        LineRow("Qeyd", s(g, "note").ifBlank { "—" })
    }

    Spacer(Modifier.size(12.dp))
    SectionTitle("Əlavələr")
    LineRow("Son ziyarət", Mkt.dmy(s(g, "lastVisit")))
    LineRow("İlk ziyarət", Mkt.dmy(s(g, "firstVisit")))
    LineRow("Səviyyə", s(g, "level"))
    val favs = a(g, "menuFav")
    // An empty favourites list shows a dash; otherwise the elements are read by index and joined
    // with commas.
    LineRow("Favorit menyu", if (favs.size() == 0) "—" else List(favs.size()) { str(favs[it]) }.joinToString(", "))
}

/**
 * Section heading in semi-bold with 4dp of space below.
 */
@Composable private fun SectionTitle(s: String) {
    Text(s, fontWeight = FontWeight.SemiBold, color = AppColors.Text, modifier = Modifier.padding(bottom = 4.dp))
}

/**
 * The label sits in a fixed 140dp column so values line up across rows, and each row has 6dp of
 * space above it.
 */
@Composable private fun LineRow(l: String, r: String) = Row(
    Modifier.fillMaxWidth().padding(top = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
) { Text(l, color = AppColors.TextMuted, modifier = Modifier.width(140.dp)); Text(r) }
