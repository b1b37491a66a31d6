/*
 * Shared building blocks for the finance screens: a card and a table layout, text and number
 * cells, and labeled fields and pickers that pass through to the kit components. It also holds
 * string helpers for dates, months and money, and two small network calls. FinTable does not know
 * the row type; the caller's cell lambda gets each row and a column index, so the order of cols
 * fixes which index means which column. The date helpers cut ISO-style strings by position, so
 * they expect a "yyyy-MM-dd" prefix; input that does not fit comes back unchanged or as null.
 * finEmployees and finPost suspend, so they must be called from a coroutine.
 */
package az.noqta.desktop.sections.finance

import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DDate
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DDateTimeField
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.DSegmented
import az.noqta.desktop.ui.kit.DTimeField
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.Toast
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.moneyAzn
import az.noqta.desktop.ui.kit.touchHScroll

import com.google.gson.JsonElement

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Card with a header row and a body. The title column takes all leftover width through weight(1f),
 * so the trailing slot stays pushed to the right edge.
 */
@Composable
internal fun FinCard(title: String, subtitle: String? = null, modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {}, content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background so the white fill gets the rounded corners. Padding comes last
    // so the content sits inside the border.
    Column(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(NQ.white)
            .border(1.dp, NQ.border, RoundedCornerShape(12.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(title, style = inter(15.sp, FontWeight.SemiBold, NQ.black))
                // A blank subtitle is skipped entirely, so it adds no empty line and no 3.dp gap
                // under the title.
                if (subtitle != null && subtitle.isNotBlank()) Text(subtitle, style = inter(12.5.sp, color = NQ.gray))
            }
            Spacer(Modifier.width(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = trailing)
        }
        content()
    }
}

/**
 * The pattern has minute precision. Text that still carries seconds fails to parse with it, which
 * is why finParseDT cuts its input to 16 characters.
 */
internal val finIsoMinute: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm")

/**
 * Passes straight through to DDateTimeField and only adds a default width of 230.dp.
 */
@Composable
internal fun FinDateTimeField(value: LocalDateTime?, width: Dp = 230.dp, enabled: Boolean = true, onChange: (LocalDateTime) -> Unit) {
    DDateTimeField(value = value, onChange = onChange, width = width, enabled = enabled)
}

/**
 * Column table with a tinted header row. With [scroll] the columns get fixed widths (170.dp unless
 * the column sets one) and the grid scrolls horizontally; otherwise unsized columns share the width by weight.
 */
@Composable
internal fun <T> FinTable(cols: List<FinCol>, rows: List<T>, scroll: Boolean = false,
    rowTint: (T) -> Color? = { null }, cell: @Composable (T, Int) -> Unit
) {
    // The scroll state exists only in scroll mode. Whether it is null later picks between the
    // scrolling layout and the plain one.
    val hs = if (scroll) rememberScrollState() else null
    @Composable
    fun RowScope.slot(c: FinCol, content: @Composable () -> Unit) {
        // An explicit column width always wins. Otherwise scroll mode uses 170.dp and normal mode
        // uses the column's weight. Example: three unsized columns in scroll mode make 3×170 +
        // 2×10 spacing + 28 padding = 558.dp of row width.
        val w = c.width ?: if (scroll) 170.dp else null
        Box(if (w != null) Modifier.width(w) else Modifier.weight(c.weight),
            contentAlignment = if (c.end) Alignment.CenterEnd else Alignment.CenterStart) { content() }
    }
    // In scroll mode fillMaxWidth is left out so the grid can grow wider than the viewport and
    // scroll. In normal mode it fills the width so the weights have space to share.
    val grid: @Composable () -> Unit = { Column(Modifier.then(if (scroll) Modifier else Modifier.fillMaxWidth())) {
        Row(Modifier.then(if (scroll) Modifier else Modifier.fillMaxWidth()).background(NQ.grayLight).padding(horizontal = 14.dp, vertical = 9.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            cols.forEach { c -> slot(c) { Text(c.title) } }
        }
        // A divider comes before every row, the first one included, which separates it from the
        // header. An empty rows list leaves only the header.
        rows.forEach { r ->
            HorizontalDivider(color = NQ.border)
            Row(Modifier.then(if (scroll) Modifier else Modifier.fillMaxWidth()).background(rowTint(r) ?: NQ.white).padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // ci is the column's position in cols, so the cell lambda must map indices in the
                // same order.
                cols.forEachIndexed { ci, c -> slot(c) { cell(r, ci) } }
            }
        }
    } }
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).border(1.dp, NQ.border, RoundedCornerShape(10.dp)).background(NQ.white)) {
        // Horizontal scroll with a visible scrollbar.
        if (hs != null) {
            // The scrollbar below uses the same scroll state, so its thumb follows the grid's
            // offset.
            Box(Modifier.fillMaxWidth().touchHScroll(hs)) { grid() }
            HorizontalScrollbar(rememberScrollbarAdapter(hs), Modifier.fillMaxWidth().padding(2.dp))
        } else grid()
    }
}

/**
 * Both the main text and the sub line stop at two lines and end in an ellipsis when they are
 * longer.
 */
@Composable
internal fun FinText(s: String, color: Color = NQ.black, bold: Boolean = false, sub: String? = null) =
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(s, style = inter(13.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal, color),
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        if (sub != null && sub.isNotBlank()) Text(sub, style = inter(11.5.sp, color = NQ.gray),
            maxLines = 2, overflow = TextOverflow.Ellipsis)
    }

/** [FinText] with a hover [tooltip] when one is given. */
@Composable
internal fun FinText(s: String, color: Color = NQ.black, bold: Boolean = false, sub: String? = null, tooltip: String?) =
    if (tooltip == null) FinText(s, color, bold, sub) else FinTip(tooltip) { FinText(s, color, bold, sub) }

/**
 * Right-aligned variant for amounts. The main value is held to one line with no ellipsis, while
 * the grey sub line may wrap to two.
 */
@Composable
internal fun FinNum(s: String, color: Color = NQ.black, bold: Boolean = false, sub: String? = null) =
    Column(Modifier, verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.End) {
        Text(s, style = inter(13.sp, if (bold) FontWeight.SemiBold else FontWeight.Normal, color),
            maxLines = 1, textAlign = TextAlign.End)
        if (sub != null && sub.isNotBlank()) Text(sub, style = inter(11.sp, color = NQ.gray),
            maxLines = 2, textAlign = TextAlign.End)
    }

/**
 * Grey placeholder text for an empty list or section.
 */
@Composable
internal fun FinEmpty(text: String) = Text(text, style = inter(13.sp, color = NQ.gray))

// ── Date/format helpers ─────────────────────────────────────────────────────────────────────────
internal fun finDDMM(s: String): String { val d = s.take(10); return if (d.length >= 10) "${d.substring(8, 10)}.${d.substring(5, 7)}" else s }
/**
 * Reorders a "yyyy-MM-dd…" prefix into "dd.MM.yyyy". If the first ten characters do not split into
 * exactly three parts, the input comes back unchanged.
 */
internal fun finDMY(s: String): String { val p = s.take(10).split("-"); return if (p.size == 3) "${p[2]}.${p[1]}.${p[0]}" else s }
/**
 * Locale.US keeps the decimal separator a dot whatever the default locale is. Example: 1234.5
 * becomes "1234.50", with no grouping.
 */
internal fun money2(v: Double): String = String.format(Locale.US, "%.2f", v)
/**
 * JvmName is needed because this extension and the top-level money2(Double) would otherwise have
 * the same JVM signature.
 */
@JvmName("money2Of") internal fun Double.money2(): String = money2(this)
/**
 * Another name for money2 with the same output.
 */
internal fun Double.fmt2(): String = money2(this)

/**
 * Builds a zero-padded "yyyy-MM" key. finMonthName and FinMonthPicker depend on this exact form.
 */
internal fun finMonthKey(d: LocalDate): String = String.format("%04d-%02d", d.year, d.monthValue)

/**
 * Splits on "-" and reads the second part as the month number. If that part is missing or not
 * numeric, the key comes back unchanged.
 */
internal fun finMonthName(m: String): String {
    val p = m.split("-")
    val n = p.getOrNull(1)?.toIntOrNull() ?: return m
    // toIntOrNull drops the leading zero, so "03" gives the key suffix "fin_m_3". The year part is
    // then appended after a space.
    return "${wt("fin_m_$n")} ${p[0]}"
}

internal fun finParseDT(s: String?): LocalDateTime? {
    if (s.isNullOrBlank()) return null
    // Swapping a space for 'T' and cutting to 16 characters lets "yyyy-MM-dd HH:mm:ss" match the
    // minute pattern. Any parse failure turns into null.
    return runCatching { LocalDateTime.parse(s.replace(' ', 'T').take(16), finIsoMinute) }.getOrNull()
}

/**
 * Puts a one-line grey label 5.dp above the given content.
 */
@Composable
internal fun FinLabeled(label: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) =
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(label, style = inter(12.sp, FontWeight.Medium, NQ.gray), maxLines = 1); content()
    }

@Composable
internal fun FinMonthPicker(month: String, onChange: (String) -> Unit) {
    // The window starts at the first day of the current month, so stepping back by whole months
    // never lands on a missing day.
    val start = DDate.today().withDayOfMonth(1)
    // Gives 48 keys, from the current month back through the 47 before it, newest first.
    val months = (0 until 48).map { finMonthKey(start.minusMonths(it.toLong())) }
    // A selected month outside the window is added at the end, so the picker still has an entry
    // that matches its current value.
    val all = if (month in months) months else months + month
    DPicker("", all.map { it to finMonthName(it) }, month, onChange, width = 140.dp)
}

/** Employees of a branch; entries without a positive id are dropped, any failure yields an empty list. */
internal suspend fun finEmployees(branchId: Int): List<FinEmployee> =
    (Api.get("panel/employee-list", mapOf("branch_id" to branchId)) as? ApiResult.Ok)?.result?.objs()
        ?.map { FinEmployee(it.i("id"), it.s("name")) }
        ?.filter { it.id > 0 }
        ?: emptyList()

/** Posts the form; on error the server message is shown as a toast and false is returned. */
internal suspend fun finPost(path: String, form: Map<String, Any>): Boolean =
    when (val r = Api.post(path, form)) {
        is ApiResult.Ok -> true
        is ApiResult.Err -> {
            Toast.show(r.message)
            false
        }
    }

/**
 * Checks run in order. Null and JSON null become Empty, numbers stay numeric, booleans become 1.0
 * or 0.0, and other primitives become text. Arrays and objects become an empty text cell.
 */
internal fun JsonElement?.finCell(): FinXlsx.Cell = when {
    this == null || isJsonNull -> FinXlsx.Cell.Empty
    isJsonPrimitive && asJsonPrimitive.isNumber -> FinXlsx.Cell.N(asDouble)
    isJsonPrimitive && asJsonPrimitive.isBoolean -> FinXlsx.Cell.N(if (asBoolean) 1.0 else 0.0)
    isJsonPrimitive -> FinXlsx.Cell.S(asString)
    else -> FinXlsx.Cell.S("")
}

/**
 * Passes through to DTimeField and only adds a width, 100.dp by default.
 */
@Composable
internal fun FinTimeField(value: LocalTime, width: Dp = 100.dp, onChange: (LocalTime) -> Unit) =
    DTimeField(value, onChange, Modifier.width(width))

/**
 * Passes the options, the current selection and the callback straight to DSegmented.
 */
@Composable
internal fun <T> FinSeg(options: List<Pair<T, String>>, selected: T, onSelect: (T) -> Unit) =
    DSegmented(options, selected, onSelect)

/**
 * Currency-style formatting through moneyAzn, unlike the plain two-decimal money2.
 */
internal fun finMoney(v: Double): String = moneyAzn(v)

/**
 * Passes through to DField with an empty placeholder by default.
 */
@Composable
internal fun FinField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier, placeholder: String = "") =
    DField(label, value, onChange, modifier, placeholder)
