/*
 * Two stateless Compose controls that draw a row of selectable cells and hand clicks back to the
 * caller instead of keeping any selection themselves. DSegmented compares each option key with the
 * current value to choose fill, label colour and weight, and calls onChange with that key when an
 * enabled cell is clicked. DSortHeader lays out weighted column titles and marks the column whose
 * index equals sortCol with a tint and an arrow set by asc. A click calls onSort with the column
 * index. The highlight moves only once the caller passes the new value or sort column back on the
 * next recomposition.
 */
package az.noqta.desktop.ui.kit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.I18n

import java.util.Locale

// ── DSegmented — the segmented control ───────────────────────────────────────

/**
 * [DSegmented] — the segmented / tab-pill control. Equal-flex (or content-sized)
 * row in a pill of height [h]. Active = solid [NQ.tealDark] (accent) / white card
 * (soft). [disabled] options are muted and not clickable.
 */
@Composable
fun <T> DSegmented(
    options: List<Pair<T, String>>,
    value: T,
    onChange: (T) -> Unit,
    modifier: Modifier = Modifier,
    style: DSegStyle = DSegStyle.Accent,
    fill: Boolean = false,
    disabled: Set<T> = emptySet(),
) {
    // Every colour and spacing choice below branches on this flag, and any style other than Soft
    // takes the accent branch.
    val soft = style == DSegStyle.Soft
    Row(
        modifier = modifier
            .height(h)
            .clip(RoundedCornerShape(8.dp))
            .background(if (soft) NQ.grayLight else NQ.white)
            .border(1.dp, NQ.border, RoundedCornerShape(8.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.spacedBy(if (soft) 3.dp else 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Options are drawn in list order and keys are compared with ==. If two options share a
        // key, both render active when it matches value, and clicking either reports the same key.
        for ((v, label) in options) {
            val active = v == value
            // Being disabled only removes the click handler and dims the label, so a disabled
            // option that equals value still gets the active background.
            val off = v in disabled
            // For example, an active option in Accent gets a tealDark fill with onAccent text. An
            // inactive option in either style is transparent, so the pill background shows
            // through.
            val bg = if (!active) Color.Transparent else if (soft) NQ.white else NQ.tealDark
            val baseFg = if (active) {
                if (soft) NQ.tealText else NQ.onAccent
            } else {
                if (soft) NQ.gray else NQ.text2
            }
            // A disabled option keeps its usual label colour, only dimmed.
            val fg = if (off) baseFg.copy(alpha = 0.45f) else baseFg
            // With fill, each cell takes weight 1f, so three options split the inner width into
            // equal thirds. Without it, each cell is as wide as its label plus 10 or 12 dp of
            // padding on each side. A disabled cell has no clickable, so it shows no ripple and no
            // hand cursor.
            Box(
                modifier = (if (fill) Modifier.weight(1f) else Modifier)
                    .fillMaxHeight()
                    .clip(RoundedCornerShape(6.dp))
                    .background(bg)
                    .then(
                        if (active && soft) Modifier.border(1.dp, NQ.border, RoundedCornerShape(6.dp))
                        else Modifier,
                    )
                    .then(if (off) Modifier else Modifier.clickable { onChange(v) }.pointerHoverIcon(PointerIcon.Hand))
                    .padding(horizontal = if (soft) 10.dp else 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                // In Soft style every label is SemiBold, so only fill and colour mark the active
                // one. In Accent style the active label is SemiBold and the rest are Medium.
                Text(
                    label,
                    maxLines = 1,
                    style = inter(
                        size = 13.sp,
                        weight = if (active || soft) FontWeight.SemiBold else FontWeight.Medium,
                        color = fg,
                    ),
                )
            }
        }
    }
}

// ── Sortable table header ────────────────────────────────────────────────────
/**
 * [DSortHeader] — the sortable column header (click to sort; arrow + tint on
 * the active column). Sits on a [NQ.grayLight] bar.
 */
@Composable
fun DSortHeader(
    cols: List<Col>,
    sortCol: Int,
    asc: Boolean,
    onSort: (Int) -> Unit,
    /** Which columns accept a click-to-sort (default: all). Lets a header mix
     *  sortable + static columns. */
    sortable: (Int) -> Boolean = { true },
    /** Ink colour of the active sort column (defaults to [NQ.gray]). */
    activeColor: Color = NQ.gray,
) {
    // The Locale is rebuilt from I18n.lang on each recomposition, so uppercasing follows the UI
    // language rather than the JVM default. This matters for languages such as Azerbaijani, where
    // i uppercases to a dotted capital.
    val fmt = Locale.forLanguageTag(I18n.lang)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(NQ.grayLight)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The index i is the column's identity: it goes to sortable and onSort and is compared
        // with sortCol. An out-of-range sortCol such as -1 leaves every column inactive.
        cols.forEachIndexed { i, c ->
            val sort = sortable(i)
            // Being active does not depend on sortable, so a static column still shows the tint
            // and arrow if sortCol points at it.
            val active = i == sortCol
            // Each cell's share of the width is c.weight relative to the sum of all weights, so
            // weights 2 and 1 give two thirds and one third. c.end pushes the title and arrow to
            // the right edge.
            Row(
                modifier = Modifier
                    .weight(c.weight)
                    .then(if (sort) Modifier.clickable { onSort(i) }.pointerHoverIcon(PointerIcon.Hand) else Modifier),
                horizontalArrangement = if (c.end) Arrangement.End else Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Keep a header on one line; truncate with an ellipsis instead of wrapping.
                Text(
                    c.title.uppercase(fmt), // locale-aware uppercase
                    style = inter(11.sp, FontWeight.SemiBold, if (active) activeColor else NQ.gray)
                        .copy(letterSpacing = 0.4.sp),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false),
                )
                // The arrow comes after the title, and the title's weight uses fill = false. The
                // title therefore gives up width and ellipsizes, so the 3 dp gap and the 12 dp
                // arrow still fit.
                if (active) {
                    Icon(
                        if (asc) Icons.Outlined.ArrowUpward else Icons.Outlined.ArrowDownward,
                        null,
                        tint = activeColor,
                        modifier = Modifier.padding(start = 3.dp).size(12.dp),
                    )
                }
            }
        }
    }
}
