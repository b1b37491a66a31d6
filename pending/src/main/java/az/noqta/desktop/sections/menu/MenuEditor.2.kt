package az.noqta.desktop.sections.menu

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.shop.ShopLevel
import az.noqta.desktop.ui.kit.DCheck
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.h
import java.util.concurrent.atomic.AtomicLong

/* ══════════════════════════════════════════════════════════════════════ *
 *  Shared field helpers
 * ══════════════════════════════════════════════════════════════════════ */

/** Icon-box button + current value that opens a dropdown of [items].
 *  [w] 0.dp flexes to weight(1), otherwise a fixed width.
 *  [menuW] 0.dp = defaultMinSize; > 0 = .width(menuW), .heightIn(max = 280.dp). */
@Composable
private fun MPopper(
    current: String, items: List<MPop.Item>, onPick: (String) -> Unit,
    m: Modifier = Modifier, w: Dp = 0.dp, menuW: Dp = 0.dp,
) {
    var open by remember { mutableStateOf(false) }
    // Falls back to the raw key when no item matches it, and to the first item's label only when
    // the key is empty. For example, current "x" with no item keyed "x" shows "x".
    val txt = items.firstOrNull { it.k == current }?.v ?: current.ifEmpty { items.firstOrNull()?.v ?: "" }
    val wm = if (w == 0.dp) m.weight(1f) else m.width(w)
    ch(outlined = true) {
        Box(wm) {
            Row(
                Modifier.fillMaxWidth().height(h)
                    .border(1.dp, if (open) ac.borderStrong else ac.border, slR)
                    .clickable { open = true }
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier.size(24.dp).clip(RoundedCornerShape(3.dp)).background(ac.panel),
                    contentAlignment = Alignment.Center,
                ) { DIc(IcF, 13.dp, ac.fg2) }
                Spacer(Modifier.width(8.dp))
                // Weight makes the text take the space left between the icon box and the chevron,
                // so long labels end in an ellipsis instead of pushing the chevron out of the row.
                Text(txt, color = ac.fg, fontSize = 12.5.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                DIc(IcC, 12.dp, ac.fgM)
            }
            // Placed inside the Box so the menu opens anchored to the field; both picking and
            // dismissing reset open.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                // The item whose key equals current gets the green check, so an unknown current
                // value shows no check at all.
                items.forEach { it ->
                    DropdownMenuItem(
                        text = { Text(it.v, fontSize = 12.5.sp) },
                        onClick = { onPick(it.k); open = false },
                        trailingIcon = if (it.k == current) {{ DIc(IcCheck, 12.dp, ac.badgeGreen) }} else null,
                        modifier = if (
                            menuW > 0.dp
                        ) Modifier.width(menuW).heightIn(max = 280.dp) else Modifier.defaultMinSize(minHeight = 32.dp),
                    )
                }
            }
        }
    }
}

// ── shop item fields ───────────────────────────────────────────────────

/** Shop item fields: barcode, measure unit, qaime code, serial/warranty
 *  and per-level prices. [clothing] hides the measure unit and the
 *  serial/warranty row. */
@Composable
private fun ShopItemFields(draft: MenuDraft, levels: List<ShopLevel>, clothing: Boolean = false) {
    // measure units: stored key to display label
    val units = listOf(
        "" to tr("desk_shop_unit_pcs"), "kg" to "kg", "m" to "m",
        "m2" to "m²", "m3" to "m³", "l" to "l",
    )
    Row(verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        DField(wt("menu_barcode_label"), draft.barcode, { onBarcodeChange(draft, it) },
            m = Modifier.weight(1f),
            ph = wt("menu_barcode_placeholder"))
        // clothing items have no measure unit
        if (!clothing) {
            // A stored unit missing from the list falls back to "", the pieces entry, so the
            // picker always gets one of its own keys.
            val pick = units.firstOrNull { it.first == draft.measureUnit }?.first ?: ""
            DPicker(tr("desk_shop_measure_unit"), units, pick, { onMeasureUnitChange(draft, it) },
                w = 170.dp)
        }
        DField(tr("desk_shop_qaime"), draft.qaimeCode, { onQaimeCodeChange(draft, it) },
            m = Modifier.width(260.dp), ph = "0000000000")
    }
    // warn when the qaime code is invalid
    if (!draft.qaimeOk) {
        DNotice(tr("desk_shop_qaime_bad"))
    }
    // serial & warranty row, not shown for clothing
    if (!clothing) {
        Row(verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // box takes the field height so the checkbox lines up with the fields
            Box(Modifier.height(h), contentAlignment = Alignment.CenterStart) {
                DCheck(tr("desk_shop_serial_req"), draft.serialReq, { onSerialReqChange(draft, it) })
            }
            DField(tr("desk_shop_warranty"), draft.warrantyM, { onWarrantyChange(draft, it) },
                m = Modifier.width(150.dp), numeric = true)
        }
    }
    // per-level prices; the placeholder shows the level's discount
    if (levels.isNotEmpty()) {
        MLabel(tr("desk_shop_level_prices"))
        Row(verticalAlignment = Alignment.Bottom,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            for (lv in levels) {
                // A blank level name is shown as "#" plus the level key, so the field never goes
                // unlabelled.
                val nm = lv.name.ifBlank { "#${lv.k}" }
                // A level without a stored price shows an empty field. The discount placeholder
                // appears only when pct is above zero.
                DField(nm, draft.levelPrices[lv.k] ?: "",
                    { onLevelPriceChange(draft, lv, it) }, m = Modifier.weight(1f),
                    ph = if (lv.pct > 0.0) "−${mq(lv.pct)}%" else "")
            }
        }
        MHint(tr("desk_shop_lp_hint"))
    }
}

// ── MProps ─────────────────────────────────────────────────────────────

/** Property row: name, kj flag, range and value. */
private data class MpRow(
    val key: Long, val name: String, val kj: Boolean, val r: String, val v: String,
)

private val mpUid = AtomicLong()

/** Display text of a row: name, then range and/or value. */
private fun mpXT(it: MpRow): String {
    /**
     * Trimming first means parts made only of whitespace count as empty.
     */
    val k = it.name.trim(); val r = it.r.trim(); val v = it.v.trim()
    /**
     * Without a name the row shows nothing, even if range or value are set. For example, name "
     * Color ", range "1-5" and value "red" give "Color: 1-5 · red", and with the range blank they
     * give "Color: red".
     */
    return when {
        k.isEmpty() -> ""; r.isEmpty() && v.isEmpty() -> k
        r.isEmpty() -> "$k: $v"; v.isEmpty() -> "$k: $r"; else -> "$k: $r · $v"
    }
}
