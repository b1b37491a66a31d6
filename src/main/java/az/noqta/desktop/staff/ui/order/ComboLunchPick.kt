package az.noqta.desktop.staff.ui.order

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.I18n
import az.noqta.desktop.core.tr
import az.noqta.desktop.staff.data.formatAzn
import az.noqta.desktop.staff.data.remote.BizLunchDto
import az.noqta.desktop.staff.data.remote.ComboDto
import az.noqta.desktop.staff.data.remote.ComboItemDto
import az.noqta.desktop.staff.ui.SDialog
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/** A business lunch's tile: its name, today's dishes and its price. */
@Composable
internal fun LunchTile(l: BizLunchDto, onLunch: (BizLunchDto) -> Unit) = MenuTile(
    l.displayTitle(I18n.lang), l.courses_today.flatMap { it.items }.joinToString(", ", transform = OrderScreenProductGridClosure1x1x1x3x1x2x1),
    formatAzn(l.price), OrderScreenProductGridClosure1x1x1x3x2x1(onLunch, l),
)

/** A combo's tile: its fixed items, and each slot's options with their extras when it has slots. */
@Composable
internal fun ComboTile(cb: ComboDto, onCombo: (ComboDto) -> Unit) = if (cb.slots.isEmpty()) MenuTile(
    cb.displayTitle(I18n.lang), cb.fixed.joinToString(", ", transform = OrderScreenProductGridClosure1x1x1x6x1x1),
    formatAzn(cb.price), OrderScreenProductGridClosure1x1x1x6x2x1(onCombo, cb),
) else MenuTile(
    cb.displayTitle(I18n.lang),
    (listOf(cb.fixed.joinToString(", ", transform = OrderScreenProductGridClosure1x1x1x6x4x1)) +
        cb.slots.map { s -> s.options.joinToString(" / ", transform = OrderScreenProductGridClosure1x1x1x6x5x2x1) }).filter { it.isNotBlank() }.joinToString(" · "),
    formatAzn(cb.price), OrderScreenProductGridClosure1x1x1x6x6x1(onCombo, cb),
)

@Composable
private fun MenuTile(title: String, sub: String, price: String, onClick: () -> Unit) {
    Column(Modifier.clip(RoundedCornerShape(12.dp)).background(NQ.teal50).clickable(onClick = onClick).padding(12.dp)) {
        Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = inter(14.sp, FontWeight.SemiBold, NQ.black))
        if (sub.isNotBlank()) Text(sub, maxLines = 2, overflow = TextOverflow.Ellipsis, style = inter(11.5.sp, color = NQ.gray))
        Text(price, style = inter(12.sp, color = NQ.tealText))
    }
}

/** A combo's choice: one option per slot; the line's price adds the chosen options' extras. */
@Composable
fun ComboPickDialog(combo: ComboDto, onPick: (LunchPick) -> Unit, onDismiss: () -> Unit) {
    val chosen = remember(combo) { mutableStateListOf<ComboItemDto?>().apply { combo.slots.forEach { _ -> add(null) } } }
    val price = combo.price + chosen.sumOf { it?.extra ?: 0.0 }
    val title = combo.displayTitle(I18n.lang)
    SDialog("$title · ${formatAzn(price)}", onDismiss, confirm = tr("mod_add"), confirmEnabled = chosen.all { it != null }, width = 560.dp, onConfirm = {
        val parts = combo.fixed + chosen.filterNotNull()
        onPick(LunchPick(combo.id, chosen.mapNotNull { it?.id }, title + ": " + parts.joinToString(", ") { it.displayTitle() }, price,
            parts.map { it.id to it.displayTitle() }, 1, combo = true))
    }) {
        if (combo.fixed.isNotEmpty()) Text(combo.fixed.joinToString(", ") { it.displayTitle() }, style = inter(13.sp, color = NQ.gray))
        combo.slots.forEachIndexed { i, slot ->
            Text(slot.displayName(I18n.lang), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                content = DialogsComboPickDialogClosure4x2x2(slot, chosen, i))
        }
    }
}

/** A business lunch's choice: one dish per course of today. */
@Composable
fun LunchPickDialog(lunch: BizLunchDto, onPick: (LunchPick) -> Unit, onDismiss: () -> Unit) {
    val choices = remember(lunch) { mutableStateListOf<Int>().apply { lunch.courses_today.forEach { _ -> add(0) } } }
    val title = lunch.displayTitle(I18n.lang)
    SDialog("$title · ${formatAzn(lunch.price)}", onDismiss, confirm = tr("mod_add"), confirmEnabled = choices.all { it != 0 }, width = 560.dp, onConfirm = {
        val parts = lunch.courses_today.mapIndexedNotNull { i, c -> c.items.firstOrNull { it.id == choices[i] } }
        onPick(LunchPick(lunch.id, choices.toList(), title + ": " + parts.joinToString(", ") { it.displayTitle() }, lunch.price,
            parts.map { it.id to it.displayTitle() }, 1))
    }) {
        lunch.courses_today.forEachIndexed { i, course ->
            Text(course.displayName(I18n.lang), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp),
                content = DialogsLunchPickDialogClosure2x1x2(course, choices, i))
        }
    }
}
