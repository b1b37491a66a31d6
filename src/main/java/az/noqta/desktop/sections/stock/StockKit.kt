package az.noqta.desktop.sections.stock

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue
import az.noqta.desktop.ui.kit.DField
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
import androidx.compose.ui.input.key.onPreviewKeyEvent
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
@JvmName("innOf") fun JsonObject.inn(key: String): Int? = inn(this, key)

/** A JSON object of numbers, as a map keyed by its field names. */
fun numMap(o: JsonObject, key: String): Map<String, Double> = o.o(key).keySet().associateWith { o.o(key).d(it) }
@JvmName("numMapOf") fun JsonObject.numMap(key: String): Map<String, Double> = numMap(this, key)

/** The "packs" list of an ingredient or stock row. */
fun packs(o: JsonObject): List<SPack> = o.os("packs").map { SPack(it.i("k"), it.s("name"), it.d("qty")) }

/** Loads the region info (currency sign, VAT options) once for the stock screens. */
@Composable
fun rememberStockInfo() { LaunchedEffect(Unit) { StockInfo.load() } }

/** Shown in place of a stock screen while no branch is chosen. */
@Composable
fun SNoBranch(title: String) {
    Column(Modifier.fillMaxWidth().padding(24.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = inter(20.sp, FontWeight.Bold, NQ.black))
        SEmpty(wt("branch_not_found"), Icons.Outlined.Store)
    }
}

/** An empty state: an icon over a grey title. */
@Composable
fun SEmpty(title: String, icon: ImageVector) {
    Column(Modifier.fillMaxWidth().padding(vertical = 32.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, null, tint = NQ.faint, modifier = Modifier.size(32.dp))
        Text(title, style = inter(14.sp, color = NQ.gray))
    }
}

/** A small coloured status badge. */
@Composable
fun SBadge(text: String, color: Color) {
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
    DCard(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(title, style = inter(15.sp, FontWeight.SemiBold, NQ.black))
                if (hint != null) Text(hint, style = inter(12.sp, color = NQ.gray))
            }
            extra?.invoke(this)
            actions?.invoke(this)
            trailing?.invoke()
        }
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
    Text(text, Modifier.fillMaxWidth().background(if (selected) NQ.teal50 else NQ.white).clickable(onClick = onClick)
        .padding(horizontal = 12.dp, vertical = 8.dp), style = inter(13.sp, if (selected) FontWeight.SemiBold else FontWeight.Normal, NQ.black))
}

/** Shows the pending confirmation [req], if any; yes runs its action, either answer calls [onDone]. */
@Composable
fun SConfirmHost(req: SConfirmReq?, onDone: () -> Unit) {
    val r = req ?: return
    DConfirm(r.title, r.text.ifEmpty { null }, r.yes, r.danger, onDismiss = onDone, onConfirm = { onDone(); r.action() })
}

/** Shows the server's approval request [req], if any: a manager's PIN is entered and sent again. */
@Composable
fun SApprovalHost(req: SApproval?, onDone: () -> Unit) {
    val r = req ?: return
    var pin by remember(r) { mutableStateOf("") }
    DSheet(wt("approval_title"), onDone, onSave = { onDone(); r.resend(pin) }, saveLabel = wt("confirm"),
        width = 380.dp, canSave = pin.isNotBlank()) {
        Text(r.message, style = inter(14.sp, color = NQ.text2))
        DField(wt("approval_pin"), pin, { pin = it }, password = true)
    }
}

/** An ingredient picker: [extras] (skip, create ...) first, then the ingredients by name and unit. */
@Composable
fun SIngPicker(
    ings: List<SIng>, value: Int, onChange: (Int) -> Unit, modifier: Modifier = Modifier,
    extras: List<Pair<Int, String>> = emptyList(), placeholder: String = "",
) = az.noqta.desktop.ui.kit.DPicker("", extras + ings.map { it.id to it.label }, value, onChange, modifier, placeholder = placeholder)

/** The server's refusal of a receipt, shown until dismissed (Esc or Enter also close it). */
@Composable
fun SRefusedAlert(reason: String, onClose: () -> Unit) {
    DSheet(wt("inv_refused"), onClose, onSave = onClose, saveLabel = wt("ok"), width = 420.dp) {
        Box(Modifier.onPreviewKeyEvent(StockKitSRefusedAlertClosure1x1x1(onClose))) {
            Text(reason, style = inter(14.sp, color = NQ.text2))
        }
    }
}
