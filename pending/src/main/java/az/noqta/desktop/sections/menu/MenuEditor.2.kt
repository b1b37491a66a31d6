/*
 * Draws a compact picker field made of an icon box, the current item's label and a chevron, with a
 * dropdown of items anchored to it. Only the open flag is local. The chosen value lives with the
 * caller, which receives the picked key through onPick and passes it back as current. w and menuW
 * switch the field and the menu rows between flexible and fixed sizing.
 */
package az.noqta.desktop.sections.menu

// MPopper of MenuEditor.kt, written against a foreign field kit (ch, ac, slR, DIc, MPop) that
// this project does not have; nothing calls it.

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import az.noqta.desktop.ui.kit.h

/** Icon-box button + current value that opens a dropdown of [items].
 *  [w] 0.dp flexes to weight(1), otherwise a fixed width.
 *  [menuW] 0.dp = defaultMinSize; > 0 = .width(menuW), .heightIn(max = 280.dp). */
@Composable
private fun MPopper(
    current: String, items: List<MPop.Item>, onPick: (String) -> Unit,
    m: Modifier = Modifier, w: Dp = 0.dp, menuW: Dp = 0.dp,
) {
    // open is true only from a click on the field until a pick or a dismiss.
    var open by remember { mutableStateOf(false) }
    // Falls back to the raw key when no item matches it, and to the first item's label only when
    // the key is empty. For example, current "x" with no item keyed "x" shows "x".
    val txt = items.firstOrNull { it.k == current }?.v ?: current.ifEmpty { items.firstOrNull()?.v ?: "" }
    // Example: w = 0.dp makes the field flex with weight 1, and w = 120.dp fixes it at 120 dp.
    val wm = if (w == 0.dp) m.weight(1f) else m.width(w)
    ch(outlined = true) {
        Box(wm) {
            // The whole row is the click target, and the border switches to the stronger color
            // while the menu is open.
            Row(
                Modifier.fillMaxWidth().height(h)
                    .border(1.dp, if (open) ac.borderStrong else ac.border, slR)
                    .clickable { open = true }
                    .padding(horizontal = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The fixed 24 dp box with 3 dp corners keeps the leading icon the same size
                // whatever the label.
                Box(
                    Modifier.size(24.dp).clip(RoundedCornerShape(3.dp)).background(ac.panel),
                    contentAlignment = Alignment.Center,
                ) { DIc(IcF, 13.dp, ac.fg2) }
                Spacer(Modifier.width(8.dp))
                // Weight makes the text take the space left between the icon box and the chevron,
                // so long labels end in an ellipsis instead of pushing the chevron out of the row.
                Text(txt, color = ac.fg, fontSize = 12.5.sp, maxLines = 1,
                    overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // In the menu below, a menuW above 0 sets each item's width to menuW and caps its
                // height at 280 dp, and otherwise items get only a 32 dp minimum height. These
                // limits are set on each item, not on the menu as a whole.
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

