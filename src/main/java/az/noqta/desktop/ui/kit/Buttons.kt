package az.noqta.desktop.ui.kit

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The button kinds under the name some screens use. */
typealias Btn = BtnKind

/**
 * [DButton] — the kit's button: label with an optional leading icon, coloured by [kind].
 * Screens name the label [text] or [title] too, the icon [leading], the busy flag [busy],
 * and the enabled flag [active] or its opposite [disabled]. [selected] tints it as chosen;
 * [stable] keeps the label shown while busy so the width does not jump.
 */
@Composable
fun DButton(
    label: String = "",
    icon: ImageVector? = null,
    kind: BtnKind = BtnKind.Secondary,
    enabled: Boolean = true,
    loading: Boolean = false,
    modifier: Modifier = Modifier,
    text: String? = null,
    title: String? = null,
    leading: ImageVector? = null,
    busy: Boolean = false,
    active: Boolean = true,
    disabled: Boolean = false,
    selected: Boolean = false,
    stable: Boolean = false,
    onClick: () -> Unit,
) {
    val caption = text ?: title ?: label
    val ic = icon ?: leading
    val spin = loading || busy
    val on = enabled && active && !disabled && !spin
    val (bg, fg) = when {
        selected -> NQ.teal50 to NQ.tealText
        else -> when (kind) {
            BtnKind.Primary -> NQ.tealDark to NQ.onAccent
            BtnKind.Teal -> NQ.teal50 to NQ.tealText
            BtnKind.Danger -> NQ.red to NQ.onAccent
            BtnKind.Green -> NQ.GreenBtn to NQ.onAccent
            BtnKind.Ghost -> Color.Transparent to NQ.text2
            BtnKind.Secondary -> NQ.white to NQ.text2
        }
    }
    val outlined = kind == BtnKind.Secondary || selected
    OutlinedButton(
        onClick = onClick,
        enabled = on,
        modifier = modifier.heightIn(min = H).pointerHoverIcon(PointerIcon.Hand),
        shape = RoundedCornerShape(8.dp),
        border = if (outlined) BorderStroke(1.dp, if (selected) NQ.teal100 else NQ.border) else null,
        colors = ButtonDefaults.outlinedButtonColors(
            containerColor = bg, contentColor = fg,
            disabledContainerColor = if (bg == Color.Transparent) bg else bg.copy(alpha = 0.5f),
            disabledContentColor = fg.copy(alpha = 0.6f),
        ),
        contentPadding = PaddingValues(horizontal = if (caption.isEmpty()) 10.dp else 14.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            if (spin) CircularProgressIndicator(Modifier.size(16.dp), color = fg, strokeWidth = 2.dp)
            else if (ic != null) Icon(ic, null, Modifier.size(18.dp))
            if (caption.isNotEmpty() && (!spin || stable || ic == null)) {
                Text(caption, maxLines = 1, style = inter(13.sp, FontWeight.SemiBold, fg))
            }
        }
    }
}

/** [DButton] with every slot given in order. */
@Composable
fun DButton(
    label: String, icon: ImageVector?, kind: BtnKind, enabled: Boolean, loading: Boolean,
    modifier: Modifier, onClick: () -> Unit,
) = DButton(label, icon, kind, enabled, loading, modifier, stable = false, onClick = onClick)

/** [DButton] in the form label, click, [variant], enabled. */
@Composable
fun DButton(label: String, onClick: () -> Unit, variant: Btn = BtnKind.Secondary, enabled: Boolean) =
    DButton(label, kind = variant, enabled = enabled, onClick = onClick)

/**
 * [DIconButton] — a round icon button with a hover tip ([contentDescription]; screens also name
 * it [tooltip], [tip] or [contentDesc], and the tint [color]).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DIconButton(
    icon: ImageVector,
    contentDescription: String? = null,
    tint: Color = NQ.text2,
    size: Dp = 34.dp,
    onClick: () -> Unit,
    tooltip: String? = null,
    tip: String? = null,
    contentDesc: String? = null,
    color: Color? = null,
) {
    val hint = contentDescription ?: tooltip ?: tip ?: contentDesc
    val button = @Composable {
        IconButton(onClick, Modifier.size(size).pointerHoverIcon(PointerIcon.Hand)) {
            Icon(icon, hint, tint = color ?: tint, modifier = Modifier.size(size * 0.55f))
        }
    }
    if (hint.isNullOrEmpty()) button()
    else TooltipArea(tooltip = {
        Box(Modifier.clip(RoundedCornerShape(6.dp)).background(NQ.black).padding(horizontal = 8.dp, vertical = 4.dp)) {
            Text(hint, style = inter(12.sp, color = NQ.white))
        }
    }) { button() }
}

/** [DIconButton] with the click as the trailing lambda. */
@Composable
fun DIconButton(
    icon: ImageVector, contentDescription: String? = null, tint: Color = NQ.text2, size: Dp = 34.dp,
    color: Color? = null, onClick: () -> Unit,
) = DIconButton(icon, contentDescription, tint, size, onClick, tip = null, color = color)

/** [DBadge] — a small pill of text on [bg] in [fg]. */
@Composable
fun DBadge(text: String, bg: Color = NQ.grayLight, fg: Color = NQ.text2) {
    Box(Modifier.clip(CircleShape).background(bg).padding(horizontal = 8.dp, vertical = 3.dp)) {
        Text(text, maxLines = 1, style = inter(11.sp, FontWeight.SemiBold, fg))
    }
}
