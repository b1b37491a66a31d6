package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DBadge
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DDateField
import az.noqta.desktop.ui.kit.DPhoneField
import az.noqta.desktop.ui.kit.DRemoteImage
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.openFileDialog
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.ui.kit.Loadable
import com.google.gson.JsonElement
import java.time.LocalDate

/** The marketing screens' small kit: texts, cards, tables, tiles and fields in one look. */
internal val R8 = RoundedCornerShape(8.dp)

@Composable
fun MktHint(text: String) = Text(text, style = inter(12.sp, color = NQ.gray))

@Composable
fun MktH(text: String) = Text(text, style = inter(15.sp, FontWeight.Bold, NQ.black))

@Composable
fun MktLabel(text: String) = Text(text, style = inter(12.sp, FontWeight.Medium, NQ.text2))

@Composable
fun MktCap(text: String) = Text(text, style = inter(11.sp, color = NQ.gray))

@Composable
fun MktNote(text: String) = Box(Modifier.fillMaxWidth().clip(R8).background(NQ.grayLight).padding(12.dp)) {
    Text(text, style = inter(13.sp, color = NQ.text2))
}

@Composable
fun MktMono(text: String) = MktText(text, mono = true)

@Composable
fun MktNameCell(name: String, phone: String) = Column {
    MktText(name.ifBlank { "—" }, bold = true)
    if (phone.isNotBlank()) MktText(phone, NQ.gray, size = 11.5f)
}

/** One line of table text; [size] 0 keeps the 13 sp default. */
@Composable
fun MktText(
    value: String, color: Color = Color.Unspecified, bold: Boolean = false, size: Float = 0f, mono: Boolean = false,
    isBold: Boolean = bold, singleLine: Boolean = false, tone: Color = color,
) = Text(
    value, maxLines = if (singleLine) 1 else Int.MAX_VALUE, overflow = TextOverflow.Ellipsis,
    style = inter(if (size > 0f) size.sp else 13.sp, if (isBold) FontWeight.SemiBold else FontWeight.Normal,
        if (tone == Color.Unspecified) NQ.black else tone)
        .let { if (mono) it.copy(fontFamily = FontFamily.Monospace, fontFeatureSettings = "tnum") else it },
)

@Composable
fun MktBadge(text: String, color: Color = NQ.text2) = DBadge(text, color.copy(alpha = 0.12f), color)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun MktIcon(icon: ImageVector, tip: String, tint: Color = NQ.text2, color: Color = tint, onClick: () -> Unit) =
    TooltipArea(tooltip = MarketingKitMktIconClosure(tip)) { MarketingKitMktIconClosure2(icon, tip, color, onClick)() }

@Composable
fun MktCard(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    DCard(modifier.fillMaxWidth()) { Column(verticalArrangement = Arrangement.spacedBy(10.dp), content = content) }

@Composable
fun MktEmpty(message: String, icon: ImageVector = Icons.Outlined.Inbox) =
    Column(Modifier.fillMaxWidth().padding(40.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Icon(icon, null, Modifier.size(36.dp), tint = NQ.gray)
        Text(message, style = inter(14.sp, color = NQ.gray), textAlign = TextAlign.Center)
    }

/** Stat tiles (title, value, icon), three or more to a row. */
@Composable
fun MktTiles(tiles: List<Triple<String, String, ImageVector>>) =
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        tiles.forEach { Box(Modifier.weight(1f).height(84.dp)) { ComposableSingletonsMarketingKitKtClosure3(it) } }
    }

/** Cards in as many columns of at least [minWidth] as the width allows. */
@Composable
fun <T> MktGrid(items: List<T>, minWidth: Dp, content: @Composable (T) -> Unit) = BoxWithConstraints(Modifier.fillMaxWidth()) {
    val n = maxOf(1, (maxWidth / minWidth).toInt())
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        items.chunked(n).forEach { row ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                row.forEach { Box(Modifier.weight(1f)) { content(it) } }
                repeat(n - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** Segmented choice of (key, label); keys in [disabled] cannot be picked. */
@Composable
fun MktSegment(
    items: List<Pair<String, String>>, selected: String, disabled: Set<String> = emptySet(),
    onSelected: ((String) -> Unit)? = null, onSelect: ((String) -> Unit)? = null,
) = Row(Modifier.clip(R8).border(1.dp, NQ.border, R8)) {
    items.forEach { (k, label) ->
        val on = k == selected
        Text(label, style = inter(13.sp, if (on) FontWeight.SemiBold else FontWeight.Normal,
            if (k in disabled) NQ.gray else if (on) NQ.white else NQ.black),
            modifier = Modifier.background(if (on) NQ.tealDark else NQ.white)
                .clickable(enabled = k !in disabled) { (onSelected ?: onSelect)?.invoke(k) }
                .padding(horizontal = 14.dp, vertical = 8.dp))
    }
}

@Composable
fun MktCheck(
    label: String, on: Boolean, enabled: Boolean = true, checked: ((Boolean) -> Unit)? = null,
    onToggle: ((Boolean) -> Unit)? = null, onChange: ((Boolean) -> Unit)? = null,
) = DCheck(label, on, { if (enabled) (checked ?: onToggle ?: onChange)?.invoke(it) })

/** Checkboxes for (id, title) items; the picked ids are kept as strings. */
@Composable
fun MktCheckGrid(items: List<Pair<Int, String>>, selected: Set<String>, onChange: (Set<String>) -> Unit) =
    MktGrid(items, 220.dp) { (id, title) ->
        val k = id.toString()
        MktCheck(title, k in selected, onChange = { onChange(if (it) selected + k else selected - k) })
    }

/** A date as "YYYY-MM-DD" text ("" when unset). */
@Composable
fun MktDateField(
    label: String, value: String, modifier: Modifier = Modifier, enabled: Boolean = true,
    onChange: ((String) -> Unit)? = null, onSet: ((String) -> Unit)? = null,
) = Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
    MktLabel(label)
    val d = runCatching { LocalDate.parse(value.take(10)) }.getOrNull()
    if (enabled) DDateField(d, width = 170.dp, onChange = { (onChange ?: onSet)?.invoke(it.toString()) })
    else MktText(DDate.show(d))
}

@Composable
fun MktPhoneField(label: String, digits: String, onDigits: (String) -> Unit, modifier: Modifier = Modifier, onEnter: (() -> Unit)? = null) =
    DPhoneField(label, digits, onDigits, modifier, onEnter = onEnter)

@Composable
fun MktRemoteImage(path: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Fit, onFail: () -> Unit = {}) =
    DRemoteImage(path, modifier, contentScale)

/** A date field for a picked day; null until one is picked. */
@Composable
fun MktDateField(label: String, value: LocalDate?, modifier: Modifier = Modifier, onChange: (LocalDate) -> Unit) =
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        MktLabel(label)
        DDateField(value, width = 170.dp, onChange = onChange)
    }

/** Photo picker: shows the new pick, else the stored image at [current]. */
@Composable
fun MktPhotoField(label: String, field: String, current: String?, value: MktUpload?, onPick: (MktUpload?) -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        MktLabel(label)
        Box(Modifier.size(120.dp).clip(R8).border(1.dp, NQ.border, R8)) {
            if (value != null) Image(value.preview, null, Modifier.size(120.dp), contentScale = ContentScale.Crop)
            else if (!current.isNullOrBlank()) MktRemoteImage(current, Modifier.size(120.dp), ContentScale.Crop)
        }
        DButton(wt("photo_pick")) {
            openFileDialog(label, listOf("png", "jpg", "jpeg", "webp"))?.let { f -> MktUpload.fromFile(f, field)?.let(onPick) }
        }
    }

fun menuItem(label: String, onClick: () -> Unit) = ContextMenuItem(label, onClick)

/** A sortable table of [rows]; a header click sorts by that column, again to reverse. */
@Composable
fun <T> MktTable(
    rows: List<T>, cols: List<MktCol<T>> = emptyList(), sort: Int = -1, desc: Boolean = false,
    onRowClick: ((T) -> Unit)? = null, rowMenu: ((T) -> List<ContextMenuItem>)? = null,
    columns: List<MktCol<T>> = cols, menu: ((T) -> List<ContextMenuItem>)? = rowMenu,
    rowContextMenu: ((T) -> List<ContextMenuItem>)? = menu, key: ((T) -> Any)? = null, empty: String? = null,
    sizer: Int = sort, clickable: Boolean = onRowClick != null,
) {
    var by by remember { mutableStateOf(sizer) }
    var rev by remember { mutableStateOf(desc) }
    if (rows.isEmpty() && empty != null) { MktHint(empty); return }
    @Suppress("UNCHECKED_CAST")
    val sorted = columns.getOrNull(by)?.sort?.let { s ->
        val c = rows.sortedWith(compareBy { s(it) as Comparable<Any> })
        if (rev) c.reversed() else c
    } ?: rows
    Column(Modifier.fillMaxWidth()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
            columns.forEachIndexed { i, c ->
                Text(c.title + if (i == by) (if (rev) " ↓" else " ↑") else "",
                    style = inter(11.sp, FontWeight.SemiBold, NQ.gray), textAlign = if (c.end) TextAlign.End else TextAlign.Start,
                    modifier = Modifier.weight(c.weight).clickable(enabled = c.sort != null) { if (by == i) rev = !rev else { by = i; rev = false } })
            }
        }
        sorted.forEach { r ->
            ContextMenuArea(items = { rowContextMenu?.invoke(r) ?: emptyList() }) {
                Row(Modifier.fillMaxWidth().clip(R8).clickable(enabled = clickable && onRowClick != null) { onRowClick?.invoke(r) }
                    .padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    columns.forEach { c ->
                        Box(Modifier.weight(c.weight), contentAlignment = if (c.end) Alignment.CenterEnd else Alignment.CenterStart) { c.cell(r) }
                    }
                }
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(NQ.border))
        }
    }
}

/** A reply as a [Loadable]: the value [f] reads from it, or the error text. */
internal fun <T> load(r: ApiResult, f: (JsonElement) -> T): Loadable<T> = when (r) {
    is ApiResult.Ok -> Loadable.Loaded(f(r.result))
    is ApiResult.Err -> Loadable.Failed(r.message)
}

@JvmName("loadOf") internal fun <T> ApiResult.load(f: (JsonElement) -> T): Loadable<T> = load(this, f)

/** A picked day, shown read-only when [enabled] is false. */
@Composable
fun MktDateField(label: String, value: LocalDate?, modifier: Modifier = Modifier, enabled: Boolean = true, onSet: (LocalDate?) -> Unit) =
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        MktLabel(label)
        if (enabled) DDateField(value, width = 170.dp, onChange = { onSet(it) }) else MktText(DDate.show(value))
    }
