package az.noqta.desktop.sections.pos

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.sync.Mutex
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DPhoneField
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** A pill that can be picked; the picked one is filled teal. */
@Composable
fun PosChoice(label: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier.clip(shape).background(if (selected) NQ.teal else NQ.white)
            .border(1.dp, if (selected) NQ.teal else NQ.border, shape)
            .clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) { Text(label, maxLines = 1, style = inter(13.sp, FontWeight.Medium, if (selected) NQ.white else NQ.black)) }
}

/** A grey note under a form. */
@Composable
fun PosHint(text: String) = Text(text, style = inter(12.sp, color = NQ.gray))

/** A red line for an error; nothing when there is none. */
@Composable
fun PosError(text: String?) { if (!text.isNullOrBlank()) Text(text, style = inter(13.sp, FontWeight.Medium, NQ.red)) }

/** A small bold heading of a block. */
@Composable
fun PosCaption(text: String) = Text(text.uppercase(), style = inter(11.sp, FontWeight.Bold, NQ.gray))

/** The masked +994 phone input; [value] and [onChange] carry the local digits. */
@Composable
fun PosPhoneField(label: String, value: String, onChange: (String) -> Unit, modifier: Modifier = Modifier) =
    DPhoneField(label, value, onChange, modifier, onEnter = null)

/** A tag with an optional icon; a click makes it removable when [onClick] is given. */
@Composable
fun PosChip(
    text: String, icon: ImageVector? = null, contentColor: Color = NQ.text2, containerColor: Color = NQ.grayLight,
    onClick: (() -> Unit)? = null,
) {
    Row(
        Modifier.clip(RoundedCornerShape(50)).background(containerColor)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, null, Modifier.size(14.dp), tint = contentColor) }
        Text(text, maxLines = 1, style = inter(12.sp, FontWeight.SemiBold, contentColor))
    }
}

/**
 * A print button: with a receipt printer it asks printer or browser, without one it goes to the
 * browser; [onChoose] gets true for the browser.
 */
@Composable
fun PrintChoiceButton(label: String, hasPrinter: Boolean, busy: Boolean = false, onChoose: (Boolean) -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Box {
        DButton(label, Icons.Outlined.Print, loading = busy, enabled = !busy, onClick = { if (hasPrinter) menu = true else onChoose(true) })
        DropdownMenu(menu, { menu = false }, containerColor = NQ.white) {
            DropdownMenuItem({ Text(wt("print_to_printer")) }, { menu = false; onChoose(false) })
            DropdownMenuItem({ Text(wt("print_to_browser")) }, { menu = false; onChoose(true) })
        }
    }
}

/**
 * Reloads with [reload] on the branch's live events of [kinds] (and once after a reconnect),
 * unless [isPaused]; gives back whether the feed is live.
 */
@Composable
fun LiveEffect(
    branchId: Int, kinds: Set<String> = setOf("order_changed"), isPaused: () -> Boolean = { false }, reload: suspend () -> Unit,
): AtomicBoolean {
    val live = remember(branchId) { AtomicBoolean(false) }
    val lock = remember { Mutex() }
    val paused = rememberUpdatedState(isPaused)
    val latest = rememberUpdatedState(reload)
    LaunchedEffect(branchId) { PosKitLiveEffectClosure2x1x1(branchId, live, kinds, lock, paused, latest)(this) }
    return live
}

/** A small button of a card; [kind] picks its colours (Secondary when null). */
@Composable
fun PosSmallButton(label: String, kind: SmallKind? = null, enabled: Boolean = true, icon: ImageVector? = null, onClick: () -> Unit) {
    val (bg, fg) = when (kind) {
        SmallKind.Primary -> NQ.tealDark to NQ.white
        SmallKind.Teal -> NQ.teal50 to NQ.tealDark
        SmallKind.Danger -> NQ.softRed to NQ.red
        else -> NQ.grayLight to NQ.text2
    }
    Row(
        Modifier.clip(RoundedCornerShape(7.dp)).background(if (enabled) bg else NQ.grayLight)
            .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, null, Modifier.size(14.dp), tint = fg) }
        Text(label, maxLines = 1, style = inter(12.sp, FontWeight.SemiBold, if (enabled) fg else NQ.faint))
    }
}

/** A small square +/- button of a quantity stepper. */
@Composable
internal fun PosQtyButton(icon: ImageVector, onClick: () -> Unit, modifier: Modifier = Modifier) = Box(
    modifier.size(28.dp).clip(RoundedCornerShape(6.dp)).background(NQ.grayLight).clickable(onClick = onClick),
    contentAlignment = Alignment.Center,
) { Icon(icon, null, Modifier.size(16.dp), tint = NQ.tealDark) }
