/*
 * Builds the marketing section's guest screens: a searchable, exportable guest list and the sheets
 * opened from it. ClientsScreen loads panel info and the guest list, and keeps one MutableState
 * per sheet (card, visit history, edit, delete), passing those holders down to the list's rows. A
 * non-null holder makes its sheet appear, and setting it back to null closes it. GuestCardSheet
 * and GuestEditSheet fetch the guest card themselves, fill their form state from it, and hand the
 * state holders to separate save closures, with the list's reload as the callback. The remaining
 * functions are table cells, small layout pieces and text helpers shared by these sheets.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.StickyNote2
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.PersonRemove
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.a
import az.noqta.desktop.core.b
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.str
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DError
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DSearch
import az.noqta.desktop.ui.kit.DSheet
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.rememberLoad
import az.noqta.desktop.ui.loyalty.GuestStampBlock
import az.noqta.desktop.ui.loyalty.GuestStampCard
import com.google.gson.JsonObject
import java.time.Instant
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.launch

@Composable
fun ClientsScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    // Each piece of state is kept both as a MutableState holder and as a delegated var: the holder
    // is passed to ClientsScreenGuestList so the list can read and set it, while this function
    // uses the plain var.
    val infoState = remember { mutableStateOf<MktPanelInfo?>(null) }; var info by infoState
    val segmentState = remember { mutableStateOf("") }; var segment by segmentState
    val queryState = remember { mutableStateOf("") }; var query by queryState
    // A non-null value opens the guest card sheet for that guest id. historyOf, editing and
    // deleting below work the same way for their sheets, so several can be open at once if more
    // than one is set.
    val cardIdState = remember { mutableStateOf<Int?>(null) }; var cardId by cardIdState
    val historyOfState = remember { mutableStateOf<Guest?>(null) }; var historyOf by historyOfState
    val editingState = remember { mutableStateOf<Guest?>(null) }; var editing by editingState
    val deletingState = remember { mutableStateOf<Guest?>(null) }; var deleting by deletingState
    // The key is Unit, so the load does not restart on recomposition, only through reload. Panel
    // info is fetched first and replaces info only when the result is non-null; the block's value
    // is the guest-list request's result.
    val (state, reload) = rememberLoad(Unit) {
        MktPanelInfo.load()?.let { info = it }
        Api.get("panel/guest-list")
    }
    // Stays empty while nothing is loaded, so the export and the group list below still work on an
    // empty list.
    val allGuests: List<Guest> = state.loaded?.objs()?.map { Guest.of(it) } ?: emptyList()

    DPage(
        wt("nav_mkt_clients"), wt("guests_lead"),
        {
            DSearch(query, { query = it })
            // The export always takes every loaded guest, whatever the search query or segment
            // filter is. Money columns are formatted with Locale.US and two decimals, so 12.5
            // becomes "12.50" with a decimal point on any system locale.
            DExportButton(
                "guests", listOf("Phone", "Name", "Visits", "Total Spent", "Avg. Check", "Loyalty", "Last Visit", "Birthday"),
                { allGuests.map { g ->
                    listOf(g.phone, g.name, g.visits.toString(), "%.2f".format(Locale.US, g.spent), "%.2f".format(Locale.US, g.avg),
                        loyaltyText(g, true),
                        g.lastVisit, g.birthday)
                } },
            )
        },
    ) {
        DLoad(state, reload) {
            ClientsScreenGuestList(allGuests, queryState, segmentState, infoState, cardIdState, historyOfState, editingState, deletingState)
        }
    }

    // reload is passed as the change callback, so edits made in the card also refresh the list.
    cardId?.let { GuestCardSheet(it, { cardId = null }, reload) }
    historyOf?.let { VisitsSheet(it, { historyOf = null }) }
    editing?.let { e ->
        // Distinct, sorted, non-blank group names of all loaded guests
        val groups = allGuests.map { it.group.trim() }.filter { it.isNotEmpty() }.distinct().sorted()
        // groups is recomputed on every recomposition while the sheet is open. Trimming happens
        // before distinct and the sort is case-sensitive, so " VIP", "VIP" and "vip" give ["VIP",
        // "vip"].
        GuestEditSheet(e, groups, { editing = null }, reload)
    }
    deleting?.let { d ->
        DConfirm(wt("guest_delete_btn"), wt("guest_delete_confirm"), wt("guest_delete_btn"),
            true, { deleting = null },
            {
                // deleting is cleared only after ClientsScreenDeleteGuest returns, so the
                // confirmation stays on screen while the request runs. reload is handed to it for
                // the refresh.
                scope.launch {
                    ClientsScreenDeleteGuest(d, reload)
                    deleting = null
                }
            })
    }
}



/**
 * Colour for a segment key, used both by the list's segment badges and by the guest card's badge
 * row. Any other key, including an empty one, falls to the else branch's gray.
 */
fun segmentColor(s: String): Color {
    return when (s) {
        "lapsed" -> NQ.orangeDark
        "birthday_soon" -> Color(0xFF8B5CF6)
        "regular" -> NQ.green
        else -> NQ.gray
    }
}

// The visit-history sheet for one guest: it loads the guest's visits and shows them
// as a table, a hint or a loader.
@Composable
internal fun VisitsSheet(g: Guest, onClose: () -> Unit) {
    // null means the request has not finished yet and shows the loader. Once it finishes, the
    // value is always a list.
    val visits = remember { mutableStateOf<List<JsonObject>?>(null) }
    // Keyed on the guest id, so the visits are fetched again only if the sheet is shown for
    // another guest.
    LaunchedEffect(g.id) {
        val r = Api.post("panel/guest-visits", mapOf("guest_id" to g.id))
        // Any non-Ok result becomes an empty list, the same as a null result. A failed request
        // therefore shows the "no history" hint rather than an error.
        visits.value = (r as? ApiResult.Ok)?.let { it.result?.objs() ?: emptyList() } ?: emptyList()
    }
    DSheet(wt("guest_history_btn") + " · " + g.shownName, onClose, width = 680.dp) {
        val v = visits.value
        if (v == null) Box(Modifier.fillMaxWidth().height(120.dp), contentAlignment = Alignment.TopStart) { DLoading() }
        else if (v.isEmpty()) MktHint(wt("guest_history_none"))
        else MktTable(
            rows = v,
            cols = listOf(
                MktCol(wt("guest_history_col_date"), w = 1.2f) { visitDate(it) },
                MktCol(wt("guest_history_col_branch"), w = 1.2f) { visitBranch(it) },
                MktCol(wt("guest_history_col_amount"), w = 1f, end = true) { visitAmount(it) },
                MktCol(wt("guest_history_col_loyalty"), w = 1f, end = true) { visitLoyalty(it) },
            ),
        )
    }
}

// -- Guest edit sheet ---------------------------------------------------------

/**
 * Edit form for a guest: name/phone, visits/spent/stamps/points,
 * birthday/group. The group is refreshed from the guest card on open.
 */
@Composable
internal fun GuestEditSheet(
    g: Guest,
    groups: List<String>,
    onClose: () -> Unit,
    onSaved: () -> Unit,
) {
    val scope = rememberCoroutineScope()

    // remember has no key, so every field takes its value from g only when the sheet enters
    // composition. Numbers are turned into editable text: counts via toString, spent and points
    // via Mkt.num.
    val nameState = remember { mutableStateOf(g.name) }; var name by nameState
    val phoneState = remember { mutableStateOf(g.phoneShown) }; var phone by phoneState
    val visitsState = remember { mutableStateOf(g.visits.toString()) }; var visits by visitsState
    val spentState = remember { mutableStateOf(Mkt.num(g.spent)) }; var spent by spentState
    val stampsState = remember { mutableStateOf(g.stamps.toString()) }; var stamps by stampsState
    val pointsState = remember { mutableStateOf(Mkt.num(g.points)) }; var points by pointsState
    val birthdayState = remember { mutableStateOf(DDate.parseYmd(g.birthday)) }; var birthday by birthdayState
    val groupState = remember { mutableStateOf(g.group) }; var group by groupState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    // Controls the group picker's dropdown. It is local only, so it is not passed to the save
    // closure.
    var groupMenu by remember { mutableStateOf(false) }

    // Take the group from the guest card unless the field was already edited.
    LaunchedEffect(g.id) {
        val res = Api.get("panel/guest-card", mapOf("id" to g.id))
        (res as? ApiResult.Ok)?.let { ok ->
            if (group == g.group) group = ok.result.obj().s("group")
        }
    }

    DSheet(
        title = wt("guest_edit_btn") + " · " + g.shownName,
        onClose = onClose,
        onConfirm = {
            if (busy) return@DSheet
            error = null
            if (name.trim().isEmpty()) { error = wt("guest_err_name"); return@DSheet }
            busy = true
            scope.launch(block = ClientsScreenGuestEditSheetClosure2x1x1(g, onSaved, onClose, nameState, phoneState,
                visitsState, spentState, stampsState, pointsState, birthdayState, groupState, busyState, errorState))
        },
        confirmLabel = wt("guest_edit_save"),
        width = 640.dp,
        busy = busy,
        error = error,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("guest_name_label"), name, { name = it },
                modifier = Modifier.weight(1f))
            DField(wt("guest_phone_label"), phone, { phone = it },
                modifier = Modifier.weight(1f))
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            DField(wt("guest_edit_visits_label"), visits, { visits = it },
                modifier = Modifier.weight(1f), number = true)
            DField(wt("guest_edit_spent_label"), spent, { spent = it },
                modifier = Modifier.weight(1f), number = true)
            DField(wt("guest_edit_stamps_label"), stamps, { stamps = it },
                modifier = Modifier.weight(1f), number = true)
            DField(wt("guest_edit_points_label"), points, { points = it },
                modifier = Modifier.weight(1f), number = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
            MktDateField(wt("guest_birthday_label"), birthday,
                Modifier.weight(1f), onSet = { birthday = it })
            DField(wt("guest_group_label"), group, { group = it },
                modifier = Modifier.weight(1f),
                placeholder = wt("guest_group_placeholder"))
            // The picker appears only when other guests have at least one non-blank group, because
            // groups is built from the loaded list.
            if (groups.isNotEmpty()) {
                Box(contentAlignment = Alignment.TopStart) {
                    DIconButton(
                        icon = Icons.Outlined.ExpandMore,
                        contentDescription = wt("guest_group_label"),
                        size = h,
                        onClick = { groupMenu = true },
                    )
                    DropdownMenu(
                        expanded = groupMenu,
                        onDismissRequest = { groupMenu = false },
                        containerColor = NQ.white,
                    ) {
                        // The "—" entry clears the group to an empty string. Picking any entry
                        // also closes the menu.
                        NoqtaDropdownItem("—") { group = ""; groupMenu = false }
                        groups.forEach { gg ->
                            NoqtaDropdownItem(gg) { group = gg; groupMenu = false }
                        }
                    }
                }
            }
        }
        MktHint(wt("guest_loyalty_hint"))
    }
}

@Composable
internal fun GuestCardSheet(guestId: Int, onClose: () -> Unit, onChanged: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Holds the card's load state. It is passed to the save closure as a holder, together with the
    // form fields.
    val stateState = remember { mutableStateOf<Loadable<JsonObject>>(Loadable.Loading) }; var state by stateState
    // Incrementing tick restarts the LaunchedEffect below. Retry after a failure and reloads asked
    // for by the card's content both use it.
    var tick by remember { mutableStateOf(0) }

    val nameState = remember { mutableStateOf("") }; var name by nameState; val emailState = remember { mutableStateOf("") }; var email by emailState
    val birthdayState = remember { mutableStateOf<LocalDate?>(null) }; var birthday by birthdayState; val tagsState = remember { mutableStateOf("") }; var tags by tagsState
    val noteState = remember { mutableStateOf("") }; var note by noteState; val consentState = remember { mutableStateOf(false) }; var consent by consentState
    val busyState = remember { mutableStateOf(false) }; var busy by busyState; val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    var forgetting by remember { mutableStateOf(false) }

    fun fill(o: JsonObject) = guestCardSheetFill(nameState, emailState, birthdayState, tagsState, noteState, consentState, o)

    // state is not set back to Loading here, so on a refetch the old card stays visible until the
    // new response arrives.
    LaunchedEffect(guestId, tick) {
        val r = Api.get("panel/guest-card", mapOf("id" to guestId))
        // The form is filled before state changes, so when the card first shows as Loaded its
        // fields already hold the card's values. Every successful refetch overwrites unsaved edits
        // in the form.
        when (r) { is ApiResult.Ok -> fill(r.result.obj()); else -> {} }
        state = load(r) { it.obj() }
    }

    val g = state.loaded
    // False until the card has loaded, so the save action, export and forget buttons stay hidden
    // or disabled while loading or after a failure.
    val canEdit = g?.b("can_edit") ?: false

    // Title: the loaded name, "—" when that name is blank, and the gcard_open text before anything
    // is loaded.
    DSheet(
        title = g?.s("name")?.ifBlank { "—" } ?: wt("gcard_open"),
        onClose = onClose, onSubmit = if (canEdit) ({ busy = true; error = null; scope.launch(block = ClientsScreenGuestCardSheetClosure3x1x1(guestId, onChanged,
            nameState, emailState, birthdayState, tagsState, noteState, consentState, busyState, stateState, errorState)) }) else null,
        submitLabel = wt("guest_edit_save"), width = 680.dp, busy = busy, canSubmit = canEdit,
        error = error, secondary = {
            if (canEdit) {
                // g cannot be null here, because canEdit is false whenever no card is loaded.
                DButton(wt("gcard_export"), Icons.Outlined.FileDownload,
                    onClick = { scope.launch(block = ClientsScreenGuestCardSheetClosure4x1x1x1(g!!)) })
                DButton(wt("gcard_forget"), Icons.Outlined.PersonRemove, BtnKind.Danger,
                    onClick = { forgetting = true })
            }
        },
    ) {
        when (val s = state) {
            is Loadable.Loading -> Box(Modifier.fillMaxWidth().height(160.dp)) { DLoading() }
            is Loadable.Failed -> Box(Modifier.fillMaxWidth().height(200.dp)) { DError(s.message) { tick++ } }
            is Loadable.Loaded -> CardContent(s.value, canEdit, name, { name = it }, email, { email = it },
                birthday, { birthday = it }, tags, { tags = it }, note, { note = it }, consent, { consent = it },
                { tick++; onChanged() })
        }
    }

    // typed is remembered inside this block, so it is discarded when the dialog closes and starts
    // empty the next time it opens.
    if (forgetting) {
        // The forget action is only enabled once the user types the confirmation word
        var typed by remember { mutableStateOf("") }
        DSheet(wt("gcard_forget"), onClose = { forgetting = false },
            onSubmit = { forgetting = false; scope.launch(block = ClientsScreenGuestCardSheetClosure7x1x1(guestId, onChanged, onClose)) },
            submitLabel = wt("gcard_forget"), width = 460.dp, canSubmit = typed == "FORGET") {
            Text(wt("gcard_forget_confirm"), style = inter(14.sp, color = NQ.text2))
            DInput(typed, { typed = it }, Modifier.fillMaxWidth(), "FORGET")
        }
    }
}

@Composable
internal fun CardContent(
    c: JsonObject, canEdit: Boolean,
    fName: String, setName: (String) -> Unit,
    fEmail: String, setEmail: (String) -> Unit,
    fBirth: LocalDate?, setBirth: (LocalDate?) -> Unit,
    fTags: String, setTags: (String) -> Unit,
    fNote: String, setNote: (String) -> Unit,
    fConsent: Boolean, setConsent: (Boolean) -> Unit,
    onReload: () -> Unit,
) {
    // Shows the phone through AzPhone.pretty. " · email" is appended only when that lookup gives a
    // non-null value.
    Text(AzPhone.pretty(c.s("phone")) + (c.sn("email")?.let { " · $it" } ?: ""), style = inter(13.sp, color = NQ.gray))

    // Segment/tag/level badge row, shown only when there is at least one badge.
    val loyalty = c.o("loyalty")
    // The badges are collected as composable lambdas first, so the FlowRow is emitted only when at
    // least one badge exists. The level badge needs loyalty enabled and a non-empty level object.
    val badges = buildList<@Composable () -> Unit> {
        val lv = loyalty.o("level")
        if (loyalty.b("enabled") && lv.size() > 0)
            add { MktBadge(lv.s("name") + " · " + Mkt.num(lv.d("pct")) + "%", NQ.tealDark) }
        if (c.b("birthday_soon")) add { MktBadge("🎂 " + wt("segment_birthday_soon"), NQ.orangeDark) }
        c.sn("group")?.let { gr -> add { MktBadge(gr, NQ.text2) } }
        c.a("tags").forEach { t -> add { MktBadge("#" + t.str(), NQ.text2) } }
        // "birthday_soon" is skipped here because the earlier birthday_soon check already adds its
        // own badge. Without the filter that guest would show two birthday badges.
        c.a("segments").map { it.str() }.filter { it != "birthday_soon" }.forEach { seg ->
            add { MktBadge(wt("segment_$seg"), segmentColor(seg)) }
        }
    }
    if (badges.isNotEmpty()) {
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            badges.forEach { it() }
        }
    }

    c.sn("note")?.let {
        Row(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(NQ.softOrange).padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Icon(Icons.AutoMirrored.Outlined.StickyNote2, null, Modifier.size(16.dp), tint = NQ.orangeDark)
            Text(it, style = inter(13.sp, color = NQ.orangeDark))
        }
    }

    // Statistics tiles, three per row.
    val last = c.s("last_visit")
    val cashback = c.b("cashback")
    // Six tiles, so chunked(3) below gives two full rows. The points tile switches on cashback: a
    // money amount under the cashback label, or a plain number under the points label.
    val stats = listOf(
        c.i("visits").toString() to wt("gcard_visits"),
        Mkt.money(c.d("avg_check")) to wt("gcard_avg"),
        Mkt.money(c.d("total_spent")) to wt("gcard_spent"),
        (if (cashback) Mkt.money(c.d("points")) to wt("loyalty_type_cashback")
        else Mkt.num(c.d("points")) to wt("gp_points")),
        Mkt.money(c.d("acc_balance")) to wt("gp_balance"),
        (if (last.isEmpty()) "—" else Mkt.dmy(last.take(10))) to wt("gcard_last"),
    )
    // Every tile in a row has weight 1f. If the tile count ever stopped being a multiple of three,
    // the last row's tiles would stretch wider than the others.
    stats.chunked(3).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            row.forEach { (v, l) ->
                Column(modifier = Modifier.weight(1f).clip(RoundedCornerShape(12.dp))
                    .border(1.dp, NQ.border, RoundedCornerShape(12.dp)).padding(horizontal = 10.dp, vertical = 8.dp)) {
                    Text(v, style = inter(16.sp, FontWeight.Bold, NQ.black)
                        .copy(fontFeatureSettings = "tnum"), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(l, style = inter(11.5.sp, color = NQ.gray), maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }

    // Guest stamp card.
    GuestStampCard.of(c)?.let {
        // The block is shown only when GuestStampCard.of returns a card. onReload lets stamp
        // changes refetch the card and the list.
        GuestStampBlock(c.i("id"), it, onReload)
    }

    // What the next level needs.
    val next = loyalty.o("next")
    if (loyalty.b("enabled") && next.size() > 0) {
        // The hint needs both loyalty enabled and a non-empty next-level object. The amount still
        // missing is formatted as money.
        MktHint(wt("gcard_to_next", Mkt.money(loyalty.d("to_next")), next.s("name")))
    }
    // Soon-expiring entries.
    val exp = loyalty.os("expiring")
    if (exp.isNotEmpty()) {
        // All expiring entries go into one hint as "date · amount" pairs joined by ", ".
        MktHint(wt("gcard_expiring") + ": " + exp.joinToString(", ") {
            "${Mkt.dmy(it.s("on"))} · ${Mkt.money(it.d("amount"))}"
        })
    }

    // Favorites.
    val fav = c.os("favorites")
    if (fav.isNotEmpty()) {
        SectionTitle(wt("gcard_favorites"))
        fav.forEach { LineRow(it.s("title"), "×" + it.i("qty")) }
    }
    // Recent visits.
    val recent = c.os("recent")
    if (recent.isNotEmpty()) {
        SectionTitle(wt("gcard_recent"))
        // Each recent visit is shown as "date-time · #id · branch", with the total on the right.
        recent.forEach { LineRow(Mkt.dt(it.s("at")) + " · #" + it.i("id") + " · " + it.s("branch"), Mkt.money(it.d("total"))) }
    }

    // Editable card fields.
    SectionTitle(wt("gcard_profile"))
    // Every profile field is read-only unless canEdit is true, so what the card shows and what can
    // be saved stay in step.
    DField(wt("guest_name_label"), fName, setName, Modifier.fillMaxWidth(), enabled = canEdit)
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Bottom) {
        DField("E-mail", fEmail, setEmail, Modifier.weight(1f), enabled = canEdit)
        MktDateField(wt("guest_birthday_label"), fBirth, Modifier.weight(1f), canEdit, setBirth)
    }
    DField(wt("gcard_tags"), fTags, setTags, Modifier.fillMaxWidth(),
        placeholder = wt("gcard_tags_ph"), enabled = canEdit)
    DField(wt("gcard_note"), fNote, setNote, Modifier.fillMaxWidth(), multiline = true,
        placeholder = wt("gcard_note_ph"), enabled = canEdit)

    val consent = c.o("consent")
    // Without a consent time the suffix is empty. Otherwise the suffix is the date plus the source
    // label, and a blank source uses the gcard_src_staff key.
    val consentSrc = if (consent.s("at").isEmpty()) "" else
        " (${Mkt.dmy(consent.s("at").take(10))}, ${wt("gcard_src_" + consent.s("src").ifBlank { "staff" })})"
    MktCheck(wt("gcard_consent") + consentSrc, fConsent, enabled = canEdit) { setConsent(it) }
}

@Composable
internal fun SectionTitle(s: String) {
    // The title is shown in upper case with extra letter spacing and a small top gap, to separate
    // the card's sections.
    Text(s.uppercase(), style = inter(12.sp, FontWeight.SemiBold, NQ.gray).copy(letterSpacing = 0.5.sp), modifier = Modifier.padding(top = 6.dp))
}

@Composable
internal fun LineRow(l: String, r: String) {
    Column {
        // The left text takes all remaining width and is cut with an ellipsis. The right value is
        // never cut and uses tabular digits, so numbers line up.
        Row(Modifier.fillMaxWidth().padding(vertical = 5.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(l, style = inter(13.sp, color = NQ.black), modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(r, style = inter(13.sp, FontWeight.SemiBold, NQ.black).copy(fontFeatureSettings = "tnum"))
        }
        HorizontalDivider(color = NQ.border)
    }
}

/** The guest's loyalty progress: stamps toward the stamp card, else points. */
internal fun loyaltyText(info: MutableState<MktPanelInfo?>, g: Guest): String {
    val i = info.value
    // Shows stamps only when panel info is loaded, its types include "stamp" and stampCount is not
    // blank. For example, 3 stamps with stampCount "10" gives "3 / 10". In every other case,
    // including before info loads, the points are shown.
    return if (i != null && "stamp" in i.types && i.stampCount.isNotBlank()) "${g.stamps} / ${i.stampCount}" else Mkt.num(g.points)
}

/** Points, and with [stamps] the guest's stamps too (the export's loyalty column). */
internal fun loyaltyText(g: Guest, stamps: Boolean): String =
    Mkt.num(g.points) + if (stamps && g.stamps > 0) " · ${g.stamps} ★" else ""

/** Opens the guest's wallet pass by its serial: the Apple pass (a file) or the Google one. */
internal fun clientsScreenWallet(g: Guest, google: Boolean) =
    Mkt.open(Api.url(if (google) "pass/download-google" else "pass/download", mapOf("serial" to g.passSerial)))

/** Fills the guest card's form from a loaded card. */
internal fun guestCardSheetFill(
    name: MutableState<String>, email: MutableState<String>, birthday: MutableState<LocalDate?>, tags: MutableState<String>,
    note: MutableState<String>, consent: MutableState<Boolean>, g: JsonObject,
) {
    // Every form holder is overwritten from the card, whatever the user typed before.
    name.value = s(g, "name")
    email.value = s(g, "email")
    birthday.value = DDate.parseYmd(s(g, "birthday"))
    // The tag entries are joined with ", ", so two tags a and b become "a, b" in the text field.
    tags.value = a(g, "tags").joinToString(", ") { str(it) }
    note.value = s(g, "note")
    // The checkbox takes its state from "ok" inside the card's "consent" object.
    consent.value = b(o(g, "consent"), "ok")
}

@Composable
internal fun NoqtaDropdownItem(text: String, onClick: () -> Unit) =
    DropdownMenuItem(text = { Text(text, style = inter(13.sp, color = NQ.black)) }, onClick = onClick)

// ── cells of the visits table and of the guest list ──
@Composable internal fun visitDate(v: JsonObject) = MktText(Mkt.dt(s(v, "at")))
/**
 * The table's cells follow. Each one only formats one field of a visit or a guest.
 */
@Composable internal fun visitBranch(v: JsonObject) = MktText(s(v, "branch"))
@Composable internal fun visitAmount(v: JsonObject) = MktText(Mkt.money(d(v, "amount")), mono = true)
/**
 * The loyalty column of the history table is drawn by ClientsScreenLambda3.historyPointsCell.
 */
@Composable internal fun visitLoyalty(v: JsonObject) = ClientsScreenLambda3.historyPointsCell(v)

@Composable internal fun ClientsScreenEmptyContent() = MktEmpty(wt("guests_empty"))
@Composable internal fun ClientsScreenPhoneCell(g: Guest) = MktText(g.phoneShown, mono = true)
@Composable internal fun ClientsScreenNameCell(g: Guest) = ClientsScreenLambda2.guestCell(g)
@Composable internal fun ClientsScreenVisitsCell(g: Guest) = MktText(g.visits.toString(), mono = true)
/**
 * Total spent and average check share one cell, shown as "spent / avg".
 */
@Composable internal fun ClientsScreenSpentCell(g: Guest) = MktText(Mkt.money(g.spent) + " / " + Mkt.money(g.avg), mono = true)
/**
 * Takes the shared panel-info holder, so the loyalty column can switch from points to stamps once
 * panel info has loaded.
 */
@Composable internal fun ClientsScreenInfoContent(g: Guest, info: MutableState<MktPanelInfo?>) = GuestLoyaltyText(info, g)
@Composable internal fun ClientsScreenSegmentsCell(g: Guest) =
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) { g.segments.forEach { MktBadge(wt("segment_$it"), segmentColor(it)) } }
@Composable internal fun ClientsScreenLastVisitCell(g: Guest) = ClientsScreenLambda1.lastVisitCell(g)
@Composable internal fun ClientsScreenWalletContent(g: Guest) = ClientsScreenGuestWalletRow(g)
@Composable internal fun ClientsScreenActionsContent(
    g: Guest, cardId: MutableState<Int?>, historyOf: MutableState<Guest?>, editing: MutableState<Guest?>, deleting: MutableState<Guest?>,
) = GuestActionsRow(g, cardId, historyOf, editing, deleting)

/** The guest list's segment filter and table, with the wallet links. */
@Composable
internal fun ColumnScope.ClientsScreenGuestRows(
    list: List<Guest>, rows: List<Guest>, segment: MutableState<String>, info: MutableState<MktPanelInfo?>, cardId: MutableState<Int?>,
    historyOf: MutableState<Guest?>, editing: MutableState<Guest?>, deleting: MutableState<Guest?>,
) = ClientsScreenContent(list, rows, segment, info, cardId, historyOf, editing, deleting, ::clientsScreenWallet)
