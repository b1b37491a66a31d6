package az.noqta.desktop.ui.kit

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * [AppButton] — a [DButton] in the form label, enabled, [variant], click. Without a variant it is
 * the main (filled) action; a variant gives the [KButton] look of that variant.
 */
@Composable
fun AppButton(label: String, enabled: Boolean = true, variant: Variant? = null, onClick: () -> Unit) =
    if (variant == null) DButton(label, kind = BtnKind.Primary, enabled = enabled, onClick = onClick)
    else KButton(label, onClick, enabled, variant)

/**
 * [AppSheet] — a modal sheet with a [title], an optional [subtitle] line and a close mark, the
 * scrolling [content], and the caller's own [actions] at the footer's right. [wide] widens it for
 * cards with several columns.
 */
@Composable
fun AppSheet(
    onDismiss: () -> Unit,
    title: String,
    subtitle: String? = null,
    wide: Boolean = false,
    actions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    SheetFrame(Modifier.width(if (wide) 760.dp else 520.dp).heightIn(max = 760.dp), onDismiss = onDismiss, onClose = onDismiss, bodyArrangement = Arrangement.Top,
        content = content,
        head = {
            Column(Modifier.weight(1f)) {
                Text(title, style = inter(17.sp, FontWeight.Bold, NQ.black), maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (!subtitle.isNullOrBlank()) Text(subtitle, style = inter(13.sp, color = NQ.gray), maxLines = 1)
            }
        },
        footer = {
            if (actions != null) Row(
                Modifier.fillMaxWidth().padding(20.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
                content = actions,
            ) else Box(Modifier.height(20.dp))
        },
    )
}

/** [Banner] — an inline message line: red for [Variant.DANGER], otherwise a soft blue note. */
@Composable
fun Banner(text: String, variant: Variant? = null) = DNotice(text, error = variant == Variant.DANGER)

/** [SkeletonCard] — a card of pulsing grey bars shown while its content loads. */
@Composable
fun SkeletonCard(modifier: Modifier = Modifier, lines: Int = 4) {
    val pulse = rememberInfiniteTransition()
    val a = pulse.animateFloat(0.45f, 1f, infiniteRepeatable(tween(800, easing = LinearEasing), RepeatMode.Reverse))
    DCard(modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth(0.4f).height(16.dp).alpha(a.value).clip(RoundedCornerShape(6.dp)).background(NQ.grayLight))
        repeat(lines) { n ->
            Box(Modifier.fillMaxWidth(if (n % 2 == 0) 0.9f else 0.7f).height(12.dp).alpha(a.value)
                .clip(RoundedCornerShape(6.dp)).background(NQ.grayLight))
        }
    }
}

/** [Stat] — a figure tile ([DKpi]): [label] over [value], the value in [color]. */
@Composable
fun Stat(label: String, value: String, modifier: Modifier = Modifier, color: Color = NQ.black) =
    DKpi(label, value, modifier, valueColor = color)

/** [Avatar] — a round badge of [size] showing [initial] in [color] on a soft tint of it. */
@Composable
fun Avatar(initial: String, color: Color = NQ.tealDark, size: Dp = 32.dp) {
    Box(Modifier.size(size).clip(CircleShape).background(color.copy(alpha = 0.15f)), contentAlignment = Alignment.Center) {
        Text(initial, style = inter((size.value * 0.42f).sp, FontWeight.Bold, color), maxLines = 1)
    }
}

/** [Section] — a titled block of a form or page: a [DCard] with [title] over its [content]. */
@Composable
fun Section(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) =
    DCard(modifier.fillMaxWidth(), title = title, content = content)
