package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.I
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.h
import az.noqta.desktop.ui.kit.painterResource
import javax.swing.JColorChooser

// ─── shared small components ───────────────────────────────────────────────

@Composable
fun MktSectionHead(icon: Int, title: String, caption: String) {
    // Fixed 30dp tile with the icon at 15dp, half its size, centred.
    Box(
        Modifier.size(30.dp).clip(RoundedCornerShape(9.dp))
            .background(Mkt.teal50).border(1.dp, Mkt.teal100, RoundedCornerShape(9.dp)),
        contentAlignment = Alignment.Center
    ) { Icon(painterResource(icon), title, Modifier.size(15.dp), tint = Mkt.tealStrong) }
    Column {
        Text(title, fontSize = 13.sp, fontWeight = FontWeight.Bold, color = NQ.ink)
        Text(caption, fontSize = 10.5.sp, color = NQ.inkSubtle)
    }
}

/**
 * Colour input: a clickable swatch that opens the OS colour picker (Swing [JColorChooser]), backed by a
 * manual hex text field for precise values, plus a row of quick swatches. Picked colours are reported as
 * `#RRGGBB` via [onChange].
 */
@Composable
internal fun ColorField(label: String, hex: String, onChange: (String) -> Unit) {
    // Keyed on hex so an outside change (picker, swatch) resets the typed text, while partial
    // input stays local until it is valid.
    val text = remember(hex) { mutableStateOf(hex) }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // An empty label hides the label line, for fields placed beside their own caption.
        if (label.isNotEmpty()) MktLabel(label)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                Modifier.size(h).clip(RoundedCornerShape(8.dp)).background(Mkt.color(hex))
                    .border(1.dp, NQ.border, RoundedCornerShape(8.dp))
                    .clickable {
                        // The dialog is seeded with the current value so Cancel or OK without
                        // changes keeps it; a null return (Cancel) leaves the field untouched.
                        val start = Mkt.color(hex)
                        // Alpha is dropped: only red, green and blue reach the picker and the
                        // #RRGGBB string written back.
                        val picked = java.awt.Color(start.red, start.green, start.blue)
                        JColorChooser.showDialog(null, label, picked)?.let { c ->
                            onChange("#%02X%02X%02X".format(c.red, c.green, c.blue))
                        }
                    }.pointerHoverIcon(PointerIcon.Hand)
            )
            DInput(text.value, { v ->
                text.value = v.uppercase()
                // Only a full #RRGGBB, with six hex digits after uppercasing, is reported;
                // "#7ccdcb" is accepted as "#7CCDCB", but "#7CC" or a missing # never reaches
                // onChange.
                Regex("^#[0-9A-F]{6}\$").matches(text.value).let { ok -> if (ok) onChange(text.value) }
            }, Modifier.width(110.dp), placeholder = "#7CCDCB")
        }
        // Quick swatches — one click sets that colour.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Each swatch gets a thicker, darker ring when it equals the current value; clicking
            // reports that hex unchanged.
            swatches.forEach { sw ->
                val selected = sw.equals(hex, ignoreCase = true)
                Box(
                    Modifier.size(20.dp).clip(CircleShape).background(Mkt.color(sw))
                        .border(if (selected) 2.dp else 1.dp, if (selected) NQ.tealDark else NQ.border, CircleShape)
                        .clickable { onChange(sw) }.pointerHoverIcon(PointerIcon.Hand)
                )
            }
        }
    }
}

@Composable
fun ChipRadio(label: String, sel: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.pointerHoverIcon(PointerIcon.Hand).clickable(onClick = onClick).clip(RoundedCornerShape(99.dp))
            .background(if (sel) Mkt.teal50 else NQ.surface)
            .border(1.dp, if (sel) Mkt.tealStrong else NQ.border, RoundedCornerShape(99.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
    ) { Text(label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, color = if (sel) NQ.ink else NQ.inkMuted, maxLines = 1) }
}

@Composable
fun ChipsWithHint(label: String, hint: String, children: @Composable RowScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
        Text(label, fontSize = 10.5.sp, color = NQ.inkSubtle, fontWeight = FontWeight.Medium)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The weighted inner row takes the leftover width, keeping the hint icon and text
            // pinned to the right edge.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) { children() }
            Icon(painterResource(I.Sparkle), hint, Modifier.size(12.dp), tint = Mkt.tealStrong)
            // The hint is held to one line so a long hint cannot push the chips onto a second row.
            Text(hint, fontSize = 10.sp, color = NQ.inkSubtle, maxLines = 1)
        }
    }
}

// Colour swatch palette — brand tones first, then neutrals, surfaces and feedback colours. A single
// click sets the field to that hex (see [ColorField]).
internal val swatches = listOf(
    "#3FC6C0", "#1B5E5B", "#0E9584", "#237A5A", "#E8A33C", "#C9A0DE",
    "#111827", "#6B7280", "#F6F8FA", "#FFFFFF",
    "#D64545", "#0D9488", "#E67E22", "#7C3AED", "#1D4ED8", "#BE185D",
)
