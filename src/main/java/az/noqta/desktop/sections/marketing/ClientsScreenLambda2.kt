/*
 * Draws the guest column of the clients table. The first line holds the name, with "—" when it is
 * blank, followed by an optional group badge. A birthday line underneath is formatted by Mkt.dmy
 * and shown only when the birthday is non-empty.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

internal object ClientsScreenLambda2 {
    val guestCell: @Composable (Guest) -> Unit = { g: Guest ->
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // In a Row the unweighted badge is measured first, and weight(1f, fill = false)
                // lets the name use only the space left over. A long name therefore ellipsizes
                // instead of pushing the badge out, and a short name does not stretch.
                Text(if (g.name.isBlank()) "—" else g.name, style = inter(13.sp, FontWeight.SemiBold, NQ.black), maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (g.group.isNotEmpty()) MktBadge(g.group, NQ.tealDark)
            }
            if (g.birthday.isNotEmpty()) Text(Mkt.dmy(g.birthday), style = inter(11.sp, color = NQ.gray))
        }
    }
}
