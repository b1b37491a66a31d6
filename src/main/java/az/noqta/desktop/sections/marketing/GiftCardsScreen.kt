/*
 * Shows the gift-card screen: a searchable list loaded from panel/giftcard-list, a CSV-style
 * export, a sheet for issuing new cards, a per-card history sheet and a void confirmation.
 * GiftCardsScreen owns the screen state: typed versus applied search text, which sheet or dialog
 * is open, and the card just issued. The list is reloaded when the applied search changes or a
 * card is issued. IssueSheet keeps its form fields as MutableState objects and hands them all to
 * onIssueClick, which launches the issuing block. Voiding goes through onVoidConfirmed the same
 * way, and the small composables at the end style the issue form.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Search
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.obj
import az.noqta.desktop.core.os
import az.noqta.desktop.core.b
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.DExportButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.rememberLoad
import java.net.URLEncoder
import java.time.LocalDate
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import az.noqta.desktop.ui.kit.DDateField
import az.noqta.desktop.ui.kit.DSheet
import java.util.Locale
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.CardGiftcard
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.inter
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import java.time.ZoneId
import java.time.ZonedDateTime
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import androidx.compose.foundation.layout.height
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.style.TextOverflow
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.s
import az.noqta.desktop.core.sn
import az.noqta.desktop.ui.kit.DError
import az.noqta.desktop.ui.kit.DLoading
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonObject
import androidx.compose.runtime.MutableState
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope

/** Opens a WhatsApp chat with the buyer's phone, prefilled with the card's value and link. */
internal fun giftWhatsapp(c: Gift) {
    // The message is the localized template filled with the formatted nominal, followed by a space
    // and the card's public link.
    val text = wt("gc_wa_text", Mkt.money(c.nominal)) + " " + c.url
    // The phone is reduced to its digits, so "+1 (23) 45" becomes "12345". URLEncoder uses form
    // encoding and turns spaces into "+", so they are rewritten as %20: "Gift 20" becomes
    // "Gift+20" and then "Gift%2020". A literal plus in the text is already encoded as %2B, so the
    // replace only touches spaces.
    Mkt.open(
        "https://wa.me/" + c.buyerPhone.filter { it.isDigit() } +
            "?text=" + URLEncoder.encode(text, "UTF-8").replace("+", "%20")
    )
}

/**
 * Any status other than the three known ones, including an empty string, falls through to red.
 */
internal fun statusColor(s: String): Color = when (s) {
    "active" -> NQ.green
    "expired" -> NQ.orangeDark
    "used" -> NQ.gray
    else -> NQ.red
}

@Composable
@Suppress("LongMethod")
fun GiftCardsScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    // query follows every keystroke, while applied is the value the list was last requested with.
    // The list only changes when Enter or the show button copies the trimmed query into applied.
    var query by remember { mutableStateOf("") }
    var applied by remember { mutableStateOf("") }
    var issuing by remember { mutableStateOf(false) }
    // The Gift holders are kept as MutableState objects as well as delegated vars, because the
    // content closure and onVoidConfirmed need to write them from outside this function.
    val justIssuedState = remember { mutableStateOf<Gift?>(null) }
    var justIssued by justIssuedState
    val historyOfState = remember { mutableStateOf<Gift?>(null) }
    var historyOf by historyOfState
    val voidingState = remember { mutableStateOf<Gift?>(null) }
    var voiding by voidingState

    // The loader is keyed on applied. When the trimmed query already equals applied, setting it
    // again would change nothing, so the show button calls reload() instead.
    val (state, reload) = rememberLoad(applied) {
        MktPanelInfo.load()
        // An empty search sends no q parameter at all, rather than an empty one.
        val params = buildMap {
            if (applied.isNotEmpty()) put("q", applied)
        }
        Api.get("panel/giftcard-list", params)
    }
    // While loading or after a failure, data is null, so cards is empty and voiding is disallowed
    // until a response arrives.
    val data = state.loaded?.obj()
    val cards = data?.os("cards")?.map(Gift::of) ?: emptyList()
    val canVoid = data?.b("can_void") ?: false

    DPage(
        title = wt("nav_giftcards"),
        lead = wt("gc_lead"),
        actions = {
            DInput(query, { query = it }, Modifier.width(220.dp),
                placeholder = wt("gc_search_ph"), leadingIcon = Icons.Outlined.Search,
                onEnter = { applied = query.trim() })
            DButton(wt("cr_show"), Icons.Outlined.Search, onClick = {
                if (applied == query.trim()) reload() else applied = query.trim()
            })
            DExportButton("giftcards", listOf(
                wt("gc_code"), wt("gc_nominal"), wt("gc_balance"),
                wt("gc_status"), wt("gc_valid_until"), wt("gc_recipient"), wt("gc_sold"),
            ), {
                // The rows are built from the cards list of the current composition, in the same
                // column order as the header list. Amounts use Locale.US so the decimal mark is
                // always a dot: 12.5 becomes "12.50" whatever the system locale. The sold column
                // joins the creation text with the localized payment method.
                cards.map { c ->
                    listOf(
                        c.code, "%.2f".format(Locale.US, c.nominal),
                        "%.2f".format(Locale.US, c.balance),
                        wt("gc_state_${c.status}"), Mkt.dmy(c.expires), c.who,
                        c.created + " · " + wt("gc_m_${c.soldMethod}"),
                    )
                }
            })
            DButton(wt("gc_issue_title"), Icons.Outlined.Add, BtnKind.Primary,
                enabled = ctx.branchId > 0, onClick = { issuing = true })
        },
    ) {
        // The loaded card list, with the freshly issued card and the history / void actions
        DLoad(
            state, reload,
            GiftCardsScreenGiftCardsScreenClosure3x1(
                data, justIssuedState, cards, canVoid, historyOfState, voidingState,
            ),
        )
    }

    // After a successful issue, the new card is remembered for the share box and the list is
    // reloaded so it appears in the results. Issuing is only enabled when ctx.branchId is
    // positive.
    if (issuing) {
        IssueSheet(
            branchId = ctx.branchId,
            canVoid = canVoid,
            onDismiss = { issuing = false },
            onIssued = { c -> justIssued = c; reload() },
        )
    }
    // A non-null historyOf opens the history sheet for that card, and closing it clears the
    // selection.
    historyOf?.let { c ->
        HistorySheet(c, onClose = { historyOf = null })
    }
    // The dialog shows the card's code and remaining balance. Cancelling only clears voiding, with
    // no request sent.
    voiding?.let { c ->
        DConfirm(
            title = wt("gc_void_btn"),
            message = wt("gc_void_confirm", c.code, Mkt.money(c.balance)),
            confirmLabel = wt("gc_void_btn"), danger = true,
            onDismiss = { voiding = null },
            onConfirm = { onVoidConfirmed(scope, voidingState, c, reload) },
        )
    }
}

/** The issue form: nominal (with quick amounts), payment method, expiry, recipient, message, buyer. */
@Composable
internal fun IssueSheet(branchId: Int, canVoid: Boolean, onDismiss: () -> Unit, onIssued: (Gift) -> Unit) {
    // Every field lives in its own MutableState, so onIssueClick and the launched block can read
    // the values and write busy and error back.
    val scope = rememberCoroutineScope()
    val nominal = remember { mutableStateOf("") }
    // The payment method starts as "cash", one of the three segment keys below. expires stays null
    // until a date is picked.
    val method = remember { mutableStateOf("cash") }
    val expires = remember { mutableStateOf<LocalDate?>(null) }
    val recipient = remember { mutableStateOf("") }
    val message = remember { mutableStateOf("") }
    val buyer = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Save is enabled as soon as the nominal text is non-blank. The text is passed on unparsed, so
    // a non-numeric value is not caught here.
    DSheet(wt("gc_issue_title"), onDismiss, onSave = {
        onIssueClick(scope, busy, error, branchId, onIssued, onDismiss, nominal, method, expires, recipient, message, buyer, phone)
    }, saveLabel = wt("gc_issue_title"), busy = busy.value, canSave = nominal.value.isNotBlank(), error = error.value) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            SectionLabel(wt("gc_nominal"))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each quick chip overwrites the nominal with its plain number as text, for
                // example "50".
                listOf(20, 50, 100, 200).forEach { v -> SeedChip("$v") { nominal.value = "$v" } }
            }
            MiniField(nominal.value, { nominal.value = it }, wt("gc_nominal"), Modifier.fillMaxWidth())
            // The segment's keys are the raw method values that get stored, and each label comes
            // from the gc_m_ translation of that key.
            MktSegment(listOf("cash", "card", "free").map { it to wt("gc_m_$it") }, method.value, onSelected = { method.value = it })
            SectionLabel(wt("gc_valid_until"))
            DDateField(expires.value, onChange = { expires.value = it })
            MiniField(recipient.value, { recipient.value = it }, wt("gc_recipient"), Modifier.fillMaxWidth())
            MiniField(message.value, { message.value = it }, wt("gc_message"), Modifier.fillMaxWidth())
            MiniField(buyer.value, { buyer.value = it }, wt("gc_buyer"), Modifier.fillMaxWidth())
            MktPhoneField(wt("gc_buyer_phone"), phone.value, { phone.value = it }, Modifier.fillMaxWidth())
            InfoBox(wt("gc_issue_hint"))
        }
    }
}

@Composable
@Suppress("FunctionName")
internal fun ShareBox(c: Gift, onClose: () -> Unit) {
    // Shows a freshly issued card with shortcuts for sharing its link.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .background(NQ.teal50)
            .border(1.dp, NQ.teal100, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(Icons.Outlined.CardGiftcard, null, Modifier.size(20.dp), tint = NQ.tealDark)
        Text(
            "${c.code} · ${Mkt.money(c.nominal)}",
            Modifier.weight(1f),
            style = inter(14.sp, FontWeight.Bold, NQ.black),
        )
        DButton(
            wt("gc_open"),
            Icons.AutoMirrored.Outlined.OpenInNew,
        ) { Mkt.open(c.url) }
        DButton(
            wt("gc_copy"),
            Icons.Outlined.ContentCopy,
            onClick = { Mkt.copy(c.url) },
        )
        DButton(
            "WhatsApp",
            Icons.AutoMirrored.Outlined.Chat,
        ) { giftWhatsapp(c) }
        // Print opens the card's link in the same way Open does.
        DButton(
            wt("gc_print"),
            Icons.Outlined.Print,
            onClick = { Mkt.open(c.url) },
        )
        DIconButton(
            Icons.Outlined.Close,
            tr("cancel"),
            onClick = onClose,
        )
    }
}

// MARK: - Shared primitives

@Composable
@Suppress("FunctionName")
internal fun SeedChip(label: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the click area follows the circle. Padding after
    // clickable keeps the whole padded pill clickable.
    Text(
        label,
        modifier = Modifier
            .clip(CircleShape)
            .background(NQ.teal100, CircleShape)
            .border(1.dp, NQ.teal200, CircleShape)
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        style = inter(11.sp, FontWeight.SemiBold, NQ.tealDark),
    )
}

@Composable
@Suppress("FunctionName")
internal fun SectionLabel(t: String) {
    Text(
        t,
        style = inter(10.5.sp, FontWeight.Bold, NQ.ink3),
        modifier = Modifier.padding(bottom = 8.dp),
    )
}

@Composable
@Suppress("FunctionName")
internal fun MiniField(
    value: String,
    onChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    // A bare text field with a hand-drawn rounded border and an inline placeholder.
    BasicTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier
            .background(NQ.white, RoundedCornerShape(9.dp))
            .border(1.dp, NQ.barBorder, RoundedCornerShape(9.dp))
            .padding(horizontal = 10.dp, vertical = 9.dp),
        textStyle = inter(12.5.sp, FontWeight.Medium, NQ.ink),
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn only while the value is empty. inner() comes after it
                // so the editable text sits on top in the Box.
                if (value.isEmpty()) {
                    Text(
                        placeholder,
                        style = inter(12.5.sp, FontWeight.Medium, NQ.ink4),
                    )
                }
                inner()
            }
        },
    )
}

@Composable
@Suppress("FunctionName")
internal fun InfoBox(t: String) {
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(NQ.bgSoft, RoundedCornerShape(10.dp))
            .border(1.dp, NQ.barBorder, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        // The 2 dp top padding lines the 12 dp icon up with the first text line, whose line height
        // is 16 sp, since the row aligns to the top.
        Icon(
            Icons.Outlined.Info,
            null,
            Modifier.size(12.dp).padding(top = 2.dp),
            tint = NQ.ink3,
        )
        Text(
            t,
            style = inter(11.sp, FontWeight.Medium, NQ.ink2).copy(lineHeight = 16.sp),
        )
    }
}

@Composable
internal fun HistorySheet(c: Gift, onClose: () -> Unit) {
    // Bumped to reload the history after a failure
    var tick by remember { mutableStateOf(0) }
    // The sheet starts in Loading. A retry does not reset it, so the error stays visible until the
    // new request finishes.
    var state by remember { mutableStateOf<Loadable<List<JsonObject>>>(Loadable.Loading) }
    // The effect reruns each time tick changes, so the retry button only needs to increment it.
    // The fetched object is reduced to its "moves" array.
    LaunchedEffect(tick) {
        state = load(Api.get("panel/giftcard-moves", mapOf("id" to c.id))) { it.obj().os("moves") }
    }
    DSheet(c.code + " \u00b7 " + wt("gc_history"), onClose, width = 660.dp) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            MktBadge(wt("gc_state_" + c.status), statusColor(c.status))
            Text(
                wt("gc_nominal") + ": " + Mkt.money(c.nominal) + " \u00b7 " + wt("gc_balance") + ": " + Mkt.money(c.balance),
                style = inter(13.sp, color = NQ.text2)
            )
        }
        if (c.message.isNotEmpty()) {
            MktHint(wt("gc_message") + ": " + c.message)
        }
        // The loading and error boxes have fixed heights, which keeps the sheet from collapsing
        // while there are no rows yet.
        when (val s = state) {
            is Loadable.Loading -> Box(Modifier.fillMaxWidth().height(100.dp)) { DLoading() }
            is Loadable.Failed -> Box(Modifier.fillMaxWidth().height(200.dp)) { DError(s.message) { tick++ } }
            is Loadable.Loaded -> Column {
                s.value.forEach { m ->
                    val amount = m.d("amount")
                    Row(Modifier.fillMaxWidth().padding(vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text(Mkt.dt(m.s("at")), Modifier.width(140.dp), style = inter(13.sp, color = NQ.gray))
                        // Builds the move label from the translated kind. " · #id" is added only
                        // when order_id is positive, and " · name" only when "by" is present. For
                        // example, order_id 42 with no "by" gives "<kind> · #42".
                        Text(
                            wt("gc_k_" + m.s("kind")) +
                                (if (m.i("order_id") > 0) " \u00b7 #" + m.i("order_id") else "") +
                                (m.sn("by")?.let { " \u00b7 $it" } ?: ""),
                            Modifier.weight(1f),
                            style = inter(13.sp, color = NQ.black),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Positive amounts get an explicit "+", while negatives rely on the money
                        // formatter for the minus. Zero shows no sign and is colored green, as
                        // only amounts below zero turn red. Tabular figures keep the amount
                        // column's digits aligned.
                        Text(
                            (if (amount > 0.0) "+" else "") + Mkt.money(amount),
                            style = inter(13.sp, FontWeight.SemiBold, if (amount < 0.0) NQ.red else NQ.green)
                                .copy(fontFeatureSettings = "tnum")
                        )
                    }
                    HorizontalDivider(color = NQ.border)
                }
            }
        }
    }
}

// Closes the void confirmation, then voids the card in the background.
internal fun onVoidConfirmed(
    scope: CoroutineScope,
    voiding: MutableState<Gift?>,
    c: Gift,
    reload: () -> Unit
) {
    // The dialog is cleared before the request starts, so it closes at once. The card was already
    // captured in c.
    voiding.value = null
    // The background block gets the card and reload, so the list can be refreshed after the void.
    scope.launch(block = GiftCardsScreenGiftCardsScreenClosure7x2x1x1(c, reload))
}

/**
 * Stores the card as the one just issued so the share box can show it, shows a toast, then reloads
 * the list.
 */
internal fun onGiftIssued(reload: () -> Unit, justIssued: MutableState<Gift?>, c: Gift) {
    justIssued.value = c
    Toast.show(wt("gc_issued"))
    reload()
}

// Marks the sheet busy, clears the last error and issues the card in the background.
internal fun onIssueClick(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    branchId: Int,
    onIssued: (Gift) -> Unit,
    onClose: () -> Unit,
    nominal: MutableState<String>,
    method: MutableState<String>,
    expires: MutableState<LocalDate?>,
    recipient: MutableState<String>,
    message: MutableState<String>,
    buyer: MutableState<String>,
    phone: MutableState<String>,
) {
    // Setting busy puts the sheet into its busy state. Clearing error removes the message from a
    // previous attempt before the new one starts.
    busy.value = true
    error.value = null
    // The block receives every form field together with the callbacks, busy and error.
    scope.launch(
        block = GiftCardsScreenIssueSheetClosure1x1x1(
            branchId,
            onIssued,
            onClose,
            nominal,
            method,
            expires,
            recipient,
            message,
            buyer,
            phone,
            busy,
            error,
        )
    )
}
