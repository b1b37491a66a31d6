package az.noqta.desktop.shop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.OpenInBrowser
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.ShopMath
import az.noqta.desktop.core.tr
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.openWeb

import kotlinx.coroutines.delay

/**
 * The shop group: who the customer is (chip on Sale), serial numbers for
 * sealed items, and the wholesale section, which opens in the web panel.
 * Section routes are owned here.
 */
internal val shopRoutes = mapOf<String, @Composable (Ctx) -> Unit>(
    "shop" to { WholesaleScreen(wholesaleTitle()) }
)

/**
 * The customer chip's data source for the Sale section — debounced lookup
 * of the typed phone. Null when disabled, when the phone doesn't normalize,
 * or when the lookup finds nothing.
 */
@Composable
fun rememberShopClient(phone: String, enabled: Boolean): ShopClient? {
    var client by remember { mutableStateOf<ShopClient?>(null) }
    // Keying the effect on the normalized form means edits that normalize to the same number start
    // no new lookup.
    val q = if (enabled) ShopApi.phone994(phone) else null
    LaunchedEffect(q) {
        // When the lookup is disabled or the phone doesn't normalize, the chip is cleared at once
        // with no delay.
        if (q == null) { client = null; return@LaunchedEffect }
        // Works as a debounce: each new normalized phone restarts this effect and cancels the
        // pending delay, so only a number left unchanged for 400 ms is looked up.
        delay(400)
        client = ShopApi.lookup(q)
    }
    return client
}

/** The chip beside the section title; renders nothing when there's no match. */
@Composable
fun ShopClientChip(client: ShopClient?, modifier: Modifier = Modifier) {
    client ?: return
    // A positive debt switches the chip to the orange palette; zero or less keeps it teal.
    val indebted = client.debt > 0
    Row(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (indebted) NQ.softOrange else NQ.teal50)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(
            Icons.Outlined.Person, null, Modifier.size(15.dp),
            if (indebted) NQ.orangeDark else NQ.tealDark
        )
        Text(
            client.chipText(), style = inter(
                12.5.sp, FontWeight.Medium,
                if (indebted) NQ.orangeDark else NQ.tealText
            ),
            maxLines = 2, overflow = TextOverflow.Ellipsis
        )
    }
}

/**
 * Ask for the item's serial number. Enter submits when valid.
 */
@Composable
fun ShopSerialDialog(title: String, onOk: (String) -> Unit, onDismiss: () -> Unit) {
    var serial by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val valid = serial.trim().isNotEmpty()
    // The button's action checks valid again, so a blank or whitespace-only serial is never passed
    // to onOk.
    SDialog(title, onDismiss, tr("weight_add"), { if (valid) onOk(serial.trim()) }, valid, width = 440.dp) {
        Text(
            tr("desk_shop_serial_ask"), style = inter(12.sp, FontWeight.Medium, NQ.gray)
        )
        DInput(
            serial, { serial = it.replace("\n", "").take(60) },
            Modifier.fillMaxWidth().focusRequester(focus)
        ) { if (valid) onOk(serial.trim()) }
    }
    // The short delay lets the dialog's field attach before focus is requested, and runCatching
    // absorbs the failure if it isn't attached yet.
    LaunchedEffect(Unit) { delay(80); runCatching { focus.requestFocus() } }
}

/**
 * Ask the amount of an item sold by weight or measure, in its [unit]: grams for kg, else up to 3
 * decimals. The line's price follows what is typed; Enter or the button adds only a valid amount.
 */
@Composable
fun ShopAmountDialog(title: String, unit: String?, perUnit: Double, onOk: (Int) -> Unit, onDismiss: () -> Unit) {
    var text by remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val milli = ShopMath.parseAmount(text, unit)
    val valid = ShopMath.validAmount(perUnit, milli, unit)
    SDialog(title, onDismiss, tr("weight_add"), { if (valid) onOk(milli) }, valid, width = 440.dp) {
        Text(
            tr("desk_shop_amount_ask"), style = inter(12.sp, FontWeight.Medium, NQ.gray)
        )
        DInput(
            text, { text = ShopMath.filterAmountInput(it, unit) },
            Modifier.fillMaxWidth().focusRequester(focus),
            placeholder = if (ShopMath.isMeasure(unit)) ShopMath.label(unit) else "q"
        ) { if (valid) onOk(milli) }
        Text(
            (if (milli > 0) ShopMath.amountSuffix(milli, unit) + " · " else "") + moneyAzn(ShopMath.linePrice(perUnit, milli)),
            style = inter(14.sp, FontWeight.Bold, NQ.black)
        )
    }
    LaunchedEffect(Unit) { delay(80); runCatching { focus.requestFocus() } }
}

/** The cart-line note a serial becomes. */
fun serialNote(serial: String): String = "S/N: ${serial.trim().take(60)}"

/**
 * The cart line's quantity, editable: typing accepts digits only, and the
 * value is committed on Enter or when focus leaves — clamped to 1..max, or
 * snapped back to the model's value when it doesn't parse.
 */
@Composable
fun ShopQtyField(
    qty: Int,
    max: Int,
    onSet: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on qty, so when the model's quantity changes from outside, the edit buffer resets to
    // it and any uncommitted typing is dropped.
    var text by remember(qty) { mutableStateOf(qty.toString()) }
    BasicTextField(
        value = text,
        onValueChange = { v ->
            text = v.filter { it.isDigit() }.take(max.toString().length)
        },
        modifier = modifier.width(58.dp).height(30.dp).onFocusChanged {
            if (!it.isFocused) {
                // Runs on every focus change, including when focus arrives, where it only
                // re-renders the same text. A blank or unparsable entry falls back to the model's
                // qty, and an out-of-range one is clamped. Example: with max 12, "40" commits as
                // 12 and "0" as 1.
                text = (text.toIntOrNull()?.coerceIn(1, max) ?: qty).toString()
                // onSet fires only when the committed value differs from qty, so leaving an
                // unchanged field never reports an edit.
                if (text.toInt() != qty) onSet(text.toInt())
            }
        }.onPreviewKeyEvent {
            if (it.type == KeyEventType.KeyDown &&
                (it.key == Key.Enter || it.key == Key.NumPadEnter)
            ) {
                // Enter commits by the same rule as losing focus. Returning true consumes the key
                // so the single-line field sees no Enter of its own.
                text = (text.toIntOrNull()?.coerceIn(1, max) ?: qty).toString()
                if (text.toInt() != qty) onSet(text.toInt())
                true
            } else false
        },
        singleLine = true,
        textStyle = inter(14.sp, FontWeight.Bold, NQ.black)
            .copy(textAlign = TextAlign.Center),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        cursorBrush = SolidColor(NQ.tealDark),
        decorationBox = { inner ->
            Box(
                Modifier.fillMaxSize().clip(RoundedCornerShape(8.dp))
                    .background(NQ.partiallyApproved),
                contentAlignment = Alignment.Center
            ) { inner() }
        }
    )
}

fun wholesaleTitle(): String =
    tr(
        if (AppState.session?.isClothing() == true) "desk_shop_models_clients"
        else "desk_shop_wholesale"
    )

fun openWholesale() {
    openWeb("panel/shop")
}

/** Launcher button for the wholesale web panel. */
@Composable
fun WholesaleButton() {
    DButton(
        wholesaleTitle(), Icons.Outlined.OpenInBrowser, BtnKind.Secondary
    ) { openWholesale() }
}

@Composable
fun WholesaleScreen(title: String) {
    DPage(title) {
        DButton(title, Icons.Outlined.OpenInBrowser) { openWholesale() }
    }
}
