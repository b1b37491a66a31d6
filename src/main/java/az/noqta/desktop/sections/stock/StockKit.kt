/*
 * Shared helpers for the stock screens. They cover money text in the stock currency, JSON readers
 * that turn absent or JSON-null fields into null, and the Compose pieces the stock files reuse:
 * cards, badges, headings, disclosures, a searching pick list, wide sheets and dialog hosts. The
 * confirmation and approval hosts take a nullable request and draw nothing while it is null, so a
 * caller keeps one state value per dialog and clears it through onDone. sm reads StockInfo.symbol
 * each time it is called, so money text shows whatever sign StockInfo holds at that moment, which
 * rememberStockInfo loads once per screen entry.
 */
package az.noqta.desktop.sections.stock

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.num
import az.noqta.desktop.ui.kit.DSheet
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ExpandLess
import androidx.compose.material.icons.outlined.ExpandMore
import androidx.compose.material.icons.outlined.Store
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.d
import az.noqta.desktop.core.i
import az.noqta.desktop.core.o
import az.noqta.desktop.core.os
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DSegmented
import az.noqta.desktop.ui.kit.DSegStyle
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.money
import com.google.gson.JsonObject
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.platform.LocalDensity
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.H
import az.noqta.desktop.ui.kit.SheetFrame

// The stock screens' own small kit: money in the region's sign, JSON readers and the cards,
// badges and headings the stock files share.

/** Money with the stock currency sign. */
fun sm(v: Double): String = money(v) + " " + StockInfo.symbol

/** A web text of the stock screens. */
fun wl(key: String, vararg args: Any?): String = wt(key, *args)

/** The web text of [key], or null when there is none. */
fun wopt(key: String): String? = if (I18n.hasWeb(key)) wt(key) else null

/** A number field, or null when it is absent or null. */
fun dn(o: JsonObject, key: String): Double? = o.get(key)?.takeIf { !it.isJsonNull }?.let { o.d(key) }
@JvmName("dnOf") fun JsonObject.dn(key: String): Double? = dn(this, key)

/** A whole-number field, or null when it is absent or null. */
fun inn(o: JsonObject, key: String): Int? = o.get(key)?.takeIf { !it.isJsonNull }?.let { o.i(key) }
/**
 * The JVM name is renamed for the same reason as dnOf: the extension and the top-level inn share
 * one JVM signature.
 */
@JvmName("innOf") fun JsonObject.inn(key: String): Int? = inn(this, key)

/** A JSON object of numbers, as a map keyed by its field names. */
fun numMap(o: JsonObject, key: String): Map<String, Double> = o.o(key).keySet().associateWith { o.o(key).d(it) }
/**
 * The map keeps the inner object's field order, since associateWith fills a LinkedHashMap in
 * keySet order; the JVM name is renamed as for dnOf.
 */
@JvmName("numMapOf") fun JsonObject.numMap(key: String): Map<String, Double> = numMap(this, key)

/** The "packs" list of an ingredient or stock row. */
fun packs(o: JsonObject): List<SPack> = o.os("packs").map { SPack(it.i("k"), it.s("name"), it.d("qty")) }

/** Loads the region info (currency sign, VAT options) once for the stock screens. */
@Composable
fun rememberStockInfo() { LaunchedEffect(Unit) { StockInfo.load() } }

/** Shown in place of a stock screen while no branch is chosen. */
@Composable
fun SNoBranch(title: String) {
    // Every stock screen shows the same shared branch_not_found message under its own title, so
    // only the heading changes from screen to screen.
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = inter(20.sp, FontWeight.Bold, NQ.black))
        SEmpty(wt("branch_not_found"), Icons.Outlined.Store)
    }
}

/** An empty state: an icon over a grey title. */
@Composable
fun SEmpty(title: String, icon: ImageVector) {
    // The 32 dp vertical padding and centring keep the icon and title in the middle of a table or
    // card area that has no rows.
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, null, tint = NQ.faint, modifier = Modifier.size(32.dp))
        Text(title, style = inter(14.sp, color = NQ.gray))
    }
}

/** A small coloured status badge. */
@Composable
fun SBadge(text: String, color: Color) {
    // RoundedCornerShape(50) is in percent, which gives fully round ends. The fill is the badge
    // colour at 12% alpha, with the text in the full colour on top.
    Box(Modifier.clip(RoundedCornerShape(50)).background(color.copy(alpha = 0.12f)).padding(horizontal = 8.dp, vertical = 3.dp)) {
        Text(text, maxLines = 1, style = inter(11.sp, FontWeight.SemiBold, color))
    }
}

/** A table heading cell. */
@Composable
fun STh(text: String, modifier: Modifier = Modifier, end: Boolean = false, right: Boolean = false) =
    Text(text, modifier, maxLines = 1, textAlign = if (end || right) TextAlign.End else TextAlign.Start,
        style = inter(11.sp, FontWeight.SemiBold, NQ.gray))

/** A white card with a title, an optional hint, a trailing control or extra header items, and actions. */
@Composable
fun SCard(
    title: String,
    hint: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    extra: (@Composable RowScope.() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    body: (@Composable ColumnScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // In the header row, the title column takes all the spare width through weight(1f). Then come
    // extra, actions and trailing, each at its own width, in that order.
    DCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(title, style = inter(15.sp, FontWeight.SemiBold, NQ.black))
                if (hint != null) Text(hint, style = inter(12.sp, color = NQ.gray))
            }
            // extra and actions run in the RowScope, so they can use weight or vertical alignment;
            // trailing is a plain composable with no scope.
            extra?.invoke(this)
            actions?.invoke(this)
            trailing?.invoke()
        }
        // body and content both draw under the header in the card's column, body first. content
        // defaults to empty, so a caller can use either one.
        body?.invoke(this)
        content()
    }
}

/** A heading that opens and closes the content under it. */
@Composable
fun SDisclosure(
    title: String, open: Boolean, onToggle: () -> Unit,
    style: TextStyle = inter(13.sp, FontWeight.SemiBold, NQ.text2),
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.clickable(onClick = onToggle).padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(if (open) Icons.Outlined.ExpandLess else Icons.Outlined.ExpandMore, null, tint = NQ.gray, modifier = Modifier.size(18.dp))
            Text(title, style = style)
        }
        // While closed, the content is not composed at all, so any state remembered inside it is
        // dropped and starts fresh when it is reopened. The open flag itself belongs to the
        // caller.
        if (open) content()
    }
}

/** The stock screens' segmented switch. */
@Composable
fun <T> SSegmented(options: List<Pair<T, String>>, value: T, onChange: (T) -> Unit) =
    DSegmented(options, value, onChange, style = DSegStyle.Soft)

/** A small label over a control. */
@Composable
fun SLabeled(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = inter(12.sp, FontWeight.Medium, NQ.gray))
        content()
    }
}

/** One row of a search picker's list. */
@Composable
fun PickRow(text: String, selected: Boolean, onClick: () -> Unit) {
    // The background comes before clickable and padding, so both the highlight and the click area
    // span the full row, padding included.
    Text(text, Modifier.fillMaxWidth().background(if (selected) NQ.teal50 else NQ.white).clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 8.dp), style = inter(13.sp, if (selected) FontWeight.SemiBold else FontWeight.Normal, NQ.black))
}

/** Shows the pending confirmation [req], if any; yes runs its action, either answer calls [onDone]. */
@Composable
fun SConfirmHost(req: SConfirmReq?, onDone: () -> Unit) {
    val r = req ?: return
    // onDone runs before the action, so the request is cleared first; an action that raises a new
    // request is not then wiped by the clear. An empty text is passed as null, so DConfirm shows
    // no body line.
    DConfirm(r.title, r.text.ifEmpty { null }, r.yes, r.danger, onDismiss = onDone, onConfirm = { onDone(); r.action() })
}

/** Shows the server's approval request [req], if any: a manager's PIN is entered and sent again. */
@Composable
fun SApprovalHost(req: SApproval?, onDone: () -> Unit) {
    val r = req ?: return
    // remember is keyed on the request, so a new approval request starts with an empty PIN, while
    // recompositions of the same request keep what was typed.
    var pin by remember(r) { mutableStateOf("") }
    // Save stays disabled until the PIN has a non-blank character. The request is cleared before
    // resend receives the typed PIN.
    DSheet(wt("approval_title"), onDone, onSave = { onDone(); r.resend(pin) }, saveLabel = wt("confirm"),
        width = 380.dp, canSave = pin.isNotBlank()) {
        Text(r.message, style = inter(14.sp, color = NQ.text2))
        DField(wt("approval_pin"), pin, { pin = it }, password = true)
    }
}

/**
 * A wide modal sheet of the stock screens: title and close mark, the scrolling [content], the
 * [error] line and the [footer] row of actions. Esc closes it.
 */
@Composable
fun SSheet(
    title: String, onClose: () -> Unit, width: Dp, error: String?,
    footer: @Composable RowScope.() -> Unit, content: @Composable ColumnScope.() -> Unit,
) {
    // onPreviewKeyEvent sees key events before the focused field inside does, so the close key
    // works even while a text field has focus. The sheet is capped at the given width and at 820
    // dp of height.
    SheetFrame(Modifier.widthIn(max = width).heightIn(max = 820.dp).onPreviewKeyEvent(StockKitSSheetClosure2x1x1(onClose)),
        onDismiss = onClose, onClose = onClose, bodyArrangement = Arrangement.spacedBy(12.dp), content = content,
        head = { Text(title, Modifier.weight(1f), style = inter(17.sp, FontWeight.Bold, NQ.black)) },
        footer = {
            Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // null and whitespace-only errors both hide the notice; a real message sits above
                // the action row.
                if (!error.isNullOrBlank()) DNotice(error)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = footer)
            }
        },
    )
}

/**
 * A pick list that searches: the chosen item's text (or [placeholder]); open, a search line over
 * the [extra] entries and the [items] whose text holds what is typed.
 */
@Composable
fun SSearchPicker(
    items: List<Pair<Int, String>>, value: Int, onChange: (Int) -> Unit, modifier: Modifier = Modifier,
    placeholder: String = "", extra: List<Pair<Int, String>> = emptyList(),
) {
    // Both states are remembered without keys, so they survive changes to items or value.
    val open = remember { mutableStateOf(false) }
    // The search text is cleared whenever the popup is dismissed, so every opening starts with the
    // full list.
    val search = remember { mutableStateOf("") }
    Box(modifier) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = H).clip(RoundedCornerShape(8.dp)).background(NQ.white)
                .border(1.dp, NQ.border, RoundedCornerShape(8.dp)).clickable { open.value = true }.padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // extra is searched before items, so an id present in both shows the extra entry's
            // text. A value found in neither shows placeholder; for example, value 0 with no entry
            // for 0 shows the placeholder.
            val text = (extra + items).firstOrNull { it.first == value }?.second ?: placeholder
            Text(text, Modifier.weight(1f), style = inter(14.sp, color = NQ.black), maxLines = 1)
            Icon(Icons.Outlined.ExpandMore, null, Modifier.size(18.dp), tint = NQ.gray)
        }
        // A popup rather than a drop-down menu: the menu measures its content's intrinsic width,
        // which a lazy list cannot give.
        if (open.value) Popup(
            offset = IntOffset(0, with(LocalDensity.current) { H.roundToPx() }),
            onDismissRequest = { open.value = false; search.value = "" },
            properties = PopupProperties(focusable = true),
        ) {
            // The popup has a fixed width of 296 dp, since its size is not taken from the anchor
            // row. Its offset of H in pixels places it just below the row's minimum height.
            Column(Modifier.width(296.dp).clip(RoundedCornerShape(8.dp)).background(NQ.white)
                .border(1.dp, NQ.border, RoundedCornerShape(8.dp)).padding(vertical = 6.dp)) {
                DInput(search.value, { search.value = it }, Modifier.padding(horizontal = 8.dp).fillMaxWidth(), wt("search"))
                // The query is trimmed, lower-cased and matched as a substring of each lower-cased
                // item text; typing " Sug" matches "Brown sugar". extra entries are never
                // filtered.
                val q = search.value.trim().lowercase()
                val shown = if (q.isEmpty()) items else items.filter { it.second.lowercase().contains(q) }
                // The list is capped at 300 dp, so a long item list scrolls inside the popup
                // instead of growing past it.
                LazyColumn(Modifier.fillMaxWidth().heightIn(max = 300.dp)) {
                    // The extra entries always lead the list, followed by the filtered items. Both
                    // row builders get the current value, onChange and the open and search states.
                    items(extra.size, itemContent = StockKitSSearchPickerInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure1x4x10x9x8x4(
                        extra, value, onChange, open, search))
                    items(shown.size, itemContent = StockKitSSearchPickerInvokeLambdaLambdaLambdaInlinedItemsDefaultClosure1x4x10x9x8x8(
                        shown, value, onChange, open, search))
                }
            }
        }
    }
}

/** [SSearchPicker] over ingredients (their name and unit), after the [extras] entries. */
@Composable
fun SIngPicker(
    ings: List<SIng>, value: Int, onChange: (Int) -> Unit, modifier: Modifier = Modifier,
    extras: List<Pair<Int, String>> = emptyList(), placeholder: String = "",
) = SSearchPicker(ings.map { it.id to it.label }, value, onChange, modifier, placeholder, extras)

/** The server's refusal [reason] in an alert; OK, Esc or Enter closes it. */
@Composable
fun SRefusedAlert(reason: String, onClose: () -> Unit) {
    // A click outside the dialog closes it through the same onClose as the OK button.
    Dialog(onDismissRequest = onClose) {
        Column(
            Modifier.widthIn(max = 440.dp).clip(RoundedCornerShape(16.dp)).background(NQ.white)
                .onPreviewKeyEvent(StockKitSRefusedAlertClosure1x1x1(onClose)).padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(reason, style = inter(14.sp, color = NQ.text2))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // OK is the alert's only action, so every way out ends in onClose.
                DButton(wt("ok"), kind = BtnKind.Primary, onClick = onClose)
            }
        }
    }
}

/** A payment line: its amount, the method (cash, card, bank), the sheet's [extra] controls and the pay button, live once an amount is typed. */
@Composable
internal fun SPayRow(
    amountLabel: String, payLabel: String, amount: MutableState<String>, method: MutableState<String>, busy: Boolean,
    extra: @Composable () -> Unit = {}, onPay: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
        // amount and method are MutableStates owned by the caller, so onPay reads them there and
        // the caller can reset them after a payment.
        DField(amountLabel, amount.value, { amount.value = it }, Modifier.width(120.dp), numeric = true)
        // method holds the codes cash, card or bank; the translated labels are only for display.
        SSegmented(listOf("cash" to wt("pay_cash"), "card" to wt("pay_card"), "bank" to wt("pay_bank")), method.value) { method.value = it }
        extra()
        // An amount that num cannot read counts as 0.0, so the button stays disabled for "", for
        // "0" and for "-5", and becomes live for "12.5". It also shows loading while busy is true.
        DButton(payLabel, kind = BtnKind.Primary, loading = busy, disabled = (num(amount.value) ?: 0.0) <= 0, onClick = onPay)
    }
}
