/*
 * Shared composables for the staff screens, built on the kit's DButton, DIconButton, DInput and NQ
 * colours, plus text helpers for money and order times. SDialog accepts several alternative names
 * for its label, action, enabled flag, busy flag, width and side actions. It folds each group to
 * one value, first non-null winning, then lays out the header, the scrolling content, the error
 * line and the buttons. Pill and Seg follow the same pattern with label or text, selected or
 * active, and onChange or onSelect. parseTime backs minutesSince, while the money helpers work on
 * text alone.
 */
package az.noqta.desktop.staff.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DIconButton
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import java.time.Duration
import java.time.LocalDateTime
import java.util.Locale

// Parts that the staff screens share.

/** The bar over a staff screen: an optional back arrow, the title, then [action] at the end. */
@Composable
fun StaffTopBar(title: String, onBack: (() -> Unit)? = null, action: (@Composable RowScope.() -> Unit)? = null) {
    // The bar fills the width on white, and the title's weight pushes any action to the far end.
    Row(
        Modifier.fillMaxWidth().background(NQ.white).padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The back arrow appears only when onBack is given.
        if (onBack != null) DIconButton(Icons.AutoMirrored.Outlined.ArrowBack, onClick = onBack)
        Text(title, style = inter(20.sp, FontWeight.Bold, NQ.black), modifier = Modifier.weight(1f))
        // action runs in this Row's scope, so it can lay out its own buttons inline.
        action?.invoke(this)
    }
}

/**
 * The staff dialog: title, [content], an error line and the buttons. The confirm button goes by
 * several names in the screens ([confirm], [confirmLabel], [confirmText], [primary], [okLabel]),
 * and so do its action, its busy state and the width; Esc dismisses, Enter confirms.
 */
@Composable
fun SDialog(
    title: String,
    onDismiss: () -> Unit,
    confirm: String? = null,
    onConfirm: () -> Unit = {},
    confirmEnabled: Boolean = true,
    busy: Boolean = false,
    width: Dp = 520.dp,
    error: String? = null,
    danger: Boolean = false,
    keyFilter: ((KeyEvent) -> Boolean)? = null,
    confirmLabel: String? = null,
    confirmText: String? = null,
    primary: String? = null,
    onPrimary: (() -> Unit)? = null,
    primaryEnabled: Boolean = true,
    okLabel: String? = null,
    onOk: (() -> Unit)? = null,
    confirming: Boolean = false,
    loading: Boolean = false,
    destructive: Boolean = false,
    wide: Dp? = null,
    maxWidth: Dp? = null,
    closeLabel: String? = null,
    cancelLabel: String? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    extraActions: (@Composable RowScope.() -> Unit)? = null,
    trailingActions: (@Composable RowScope.() -> Unit)? = null,
    headAction: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The label comes from confirm, then confirmLabel, confirmText, primary and okLabel, in that
    // order. When all of them are null, no confirm button is drawn.
    val label = confirm ?: confirmLabel ?: confirmText ?: primary ?: okLabel
    // onPrimary wins over onOk, and both win over onConfirm, which defaults to doing nothing.
    val act = onPrimary ?: onOk ?: onConfirm
    // The confirm button is enabled only when both enable flags are true.
    val enabled = confirmEnabled && primaryEnabled
    // Any one of the three busy flags puts the dialog into its working state.
    val working = busy || confirming || loading
    // The platform's default width is switched off, so the widthIn below decides how wide the
    // dialog gets.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.widthIn(max = maxWidth ?: wide ?: width).fillMaxWidth().clip(RoundedCornerShape(16.dp))
                .background(NQ.white).padding(20.dp)
                .onPreviewKeyEvent(CommonSDialogClosure2x1x1(keyFilter, onDismiss, label, enabled, working, act)),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(title, style = inter(18.sp, FontWeight.Bold, NQ.black), modifier = Modifier.weight(1f))
                // headAction is drawn before actions, both to the right of the title.
                headAction?.invoke(this)
                actions?.invoke(this)
            }
            // A weight of 1 with fill off lets the content take only the height it needs, and
            // scroll once the dialog reaches the window's height. The buttons below therefore stay
            // visible.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                content = content,
            )
            // The error notice appears only while error is non-null.
            error?.let { DNotice(it) }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // extraActions and trailingActions sit at the left, and the spacer pushes cancel
                // and confirm to the right.
                extraActions?.invoke(this)
                trailingActions?.invoke(this)
                Spacer(Modifier.weight(1f))
                // The cancel label is closeLabel, else cancelLabel, else tr("cancel"). Cancel is
                // disabled while the dialog is working.
                DButton(closeLabel ?: cancelLabel ?: tr("cancel"), kind = BtnKind.Ghost, enabled = !working, onClick = onDismiss)
                // danger or destructive turns the confirm button red. While working, it shows its
                // loading state and cannot be pressed.
                if (label != null) DButton(label, kind = if (danger || destructive) BtnKind.Danger else BtnKind.Primary,
                    enabled = enabled && !working, loading = working, onClick = act)
            }
        }
    }
}

/** A choice chip; [label] or [text], selected as [selected] or [active]. */
@Composable
fun Pill(
    label: String = "",
    selected: Boolean = false,
    enabled: Boolean = true,
    modifier: Modifier = Modifier,
    height: Dp = 36.dp,
    width: Dp? = null,
    minWidth: Dp = 0.dp,
    minHeight: Dp = 0.dp,
    text: String? = null,
    active: Boolean? = null,
    onClick: () -> Unit = {},
) {
    // When active is given it overrides selected, even when active is false.
    val on = active ?: selected
    val shape = RoundedCornerShape(18.dp)
    Box(
        modifier.then(if (width != null) Modifier.width(width) else Modifier)
            .defaultMinSize(minWidth = minWidth, minHeight = maxOf(height, minHeight)).clip(shape)
            .background(if (on) NQ.TealDark else NQ.white).border(1.dp, if (on) NQ.TealDark else NQ.border, shape)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        // text wins over label when both are given.
        Text(text ?: label, style = inter(13.sp, FontWeight.Medium, when {
            // The disabled colour wins over the selected one, so a selected but disabled pill
            // shows faint text on teal.
            !enabled -> NQ.faint
            on -> Color.White
            else -> NQ.text2
        }), textAlign = TextAlign.Center)
    }
}

/** A segmented choice between [items] (value to label); the pick goes to [onChange] or [onSelect]. */
@Composable
fun <T> Seg(
    items: List<Pair<T, String>>,
    selected: T,
    onChange: ((T) -> Unit)? = null,
    modifier: Modifier = Modifier,
    onSelect: ((T) -> Unit)? = null,
) {
    Row(modifier.clip(RoundedCornerShape(10.dp)).background(NQ.grayLight).padding(3.dp)) {
        items.forEach { (v, l) ->
            val on = v == selected
            Box(
                Modifier.height(34.dp).clip(RoundedCornerShape(8.dp)).background(if (on) NQ.white else Color.Transparent)
                    .clickable { (onChange ?: onSelect)?.invoke(v) }.padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The picked segment is drawn semibold in black, the rest normal in grey.
                Text(l, style = inter(13.sp, if (on) FontWeight.SemiBold else FontWeight.Normal, if (on) NQ.black else NQ.gray))
            }
        }
    }
}

/** A label and its value on one line. */
@Composable
fun Kv(label: String, value: String, color: Color = NQ.black, bold: Boolean = false) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label takes the spare width, so the value sits flush right.
        Text(label, style = inter(13.5.sp, color = NQ.gray), modifier = Modifier.weight(1f))
        // A bold value uses 15sp bold, otherwise 13.5sp semibold.
        Text(value, style = inter(if (bold) 15.sp else 13.5.sp, if (bold) FontWeight.Bold else FontWeight.SemiBold, color))
    }
}

/** The big button of the till screens. */
@Composable
fun TillButton(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    kind: BtnKind = BtnKind.Secondary,
    minHeight: Dp = 44.dp,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) = DButton(label, icon, kind, enabled, loading, modifier.heightIn(min = minHeight), onClick)

/** A small coloured label. */
@Composable
fun StatusPill(text: String, color: Color) {
    // The background is the same colour at 14% opacity behind text in full colour.
    Box(Modifier.clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = 0.14f)).padding(horizontal = 8.dp, vertical = 3.dp)) {
        Text(text, style = inter(11.5.sp, FontWeight.SemiBold, color))
    }
}

/** An icon on a rounded tile. */
@Composable
fun IconTile(icon: ImageVector, tint: Color = NQ.TealDark, bg: Color = NQ.Teal50, size: Dp = 40.dp) {
    // Corners are a quarter of size and the icon half of it: the default 40dp tile has 10dp
    // corners and a 20dp icon. The icon has no content description.
    Box(Modifier.size(size).clip(RoundedCornerShape(size / 4)).background(bg), contentAlignment = Alignment.Center) {
        Icon(icon, null, Modifier.size(size / 2), tint = tint)
    }
}

/** The line shown where a list has nothing. */
@Composable
fun EmptyText(text: String, modifier: Modifier = Modifier) {
    // The text is centred across the full width, with 24dp of padding all round.
    Text(text, modifier.fillMaxWidth().padding(24.dp), style = inter(14.sp, color = NQ.gray), textAlign = TextAlign.Center)
}

/** A small upper-case heading inside a dialog or card. */
@Composable
fun SectionLabel(text: String) {
    // The text is upper-cased before it is drawn, so callers may pass it in any case.
    Text(text.uppercase(), style = inter(11.sp, FontWeight.Bold, NQ.gray), modifier = Modifier.padding(top = 4.dp))
}

/** A soft grey box around [content]. */
@Composable
fun SoftBox(content: @Composable ColumnScope.() -> Unit) {
    // Children are stacked 6dp apart inside a 12dp inset.
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(NQ.grayLight).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp), content = content)
}

/** A round − / + button beside a count. */
@Composable
fun QtyButton(icon: ImageVector, onClick: () -> Unit) = DIconButton(icon, onClick = onClick)

/** [QtyButton] with a name for readers and tooltips. */
@Composable
fun QtyButton(icon: ImageVector, description: String, onClick: () -> Unit) = DIconButton(icon, description, onClick = onClick)

/** A four-digit PIN input; [onDone] runs on Enter. */
@Composable
fun PinField(value: String, onValueChange: (String) -> Unit, onDone: (() -> Unit)? = null) {
    // Only digits are kept, and at most four of them, so a paste of "12a345" becomes "1234". Enter
    // is wired to onDone through imeSend.
    DInput(value, { onValueChange(it.filter { c -> c.isDigit() }.take(4)) }, Modifier.width(160.dp),
        placeholder = "••••", secure = true, numeric = true, imeSend = onDone)
}

/** Two decimals with a dot, as the money inputs take them. */
fun fmt2(v: Double): String = String.format(Locale.US, "%.2f", v)

/** Typed money text: digits and one decimal mark (a comma becomes a dot), at most two decimals. */
fun decimalInput(s: String): String {
    // A comma becomes a dot first, then everything except digits and dots is dropped.
    val t = s.replace(',', '.').filter { it.isDigit() || it == '.' }
    val dot = t.indexOf('.')
    // The first dot is kept, later dots are removed, and only two digits may follow it. Example:
    // "1,2.345" becomes "1.2.345", then "1." plus "23", giving "1.23". Text without a dot is
    // returned as filtered.
    return if (dot < 0) t else t.substring(0, dot + 1) + t.substring(dot + 1).replace(".", "").take(2)
}

/**
 * Text shorter than 16 characters gives null. Otherwise the first 19 characters, with the space
 * turned into "T", are parsed as an ISO local date-time, so seconds are optional and anything
 * after them is ignored. Text that still fails to parse gives null.
 */
private fun parseTime(s: String?): LocalDateTime? =
    s?.trim()?.takeIf { it.length >= 16 }?.let { runCatching { LocalDateTime.parse(it.take(19).replace(' ', 'T')) }.getOrNull() }

/** Whole minutes since a "yyyy-MM-dd HH:mm[:ss]" time, or null when it does not parse. */
fun minutesSince(created: String?): Int? =
    parseTime(created)?.let { Duration.between(it, LocalDateTime.now()).toMinutes().toInt().coerceAtLeast(0) }

/** When an order was opened, as the kitchen tickets print it ("HH:mm"), or null when unknown. */
fun openedLabel(created: String?): String? = created?.trim()?.takeIf { it.length >= 16 }?.substring(11, 16)
