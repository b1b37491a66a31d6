package az.noqta.desktop.terminal

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.touchVScroll
import az.noqta.desktop.ui.login.LangRow

/**
 * Wraps every terminal setup step in one fixed-width white card centred on the navy gradient; the
 * caller's content sits between the header and the language row.
 */
@Composable
fun SetupFrame(content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize().background(Brush.linearGradient(listOf(TermColors.navy, TermColors.navyEnd))), contentAlignment = Alignment.Center) {
        // Clip comes before background so the white fill takes the 18dp rounded corners; in the
        // other order the corners would paint square.
        Column(
            Modifier
                .width(440.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(NQ.white)
                .touchVScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(painterResource("icon-staff.png"), null, Modifier.size(56.dp).clip(RoundedCornerShape(13.dp)))
                Spacer(Modifier.width(14.dp))
                Column {
                    Text("Noqta Terminal", style = inter(22.sp, FontWeight.Bold, NQ.black))
                    // Only the subtitle goes through tr, so it follows the language picked below
                    // while the product name stays fixed.
                    Text(tr("desk_term_setup_title"), style = inter(13.5.sp, FontWeight.Medium, NQ.tealText))
                }
            }
            // Runs in this Column's scope, so caller items get the 14dp spacing and can use align.
            content()
            // language picker shared with the login screen
            LangRow(Modifier.align(Alignment.CenterHorizontally))
            Text("v1.0.15", modifier = Modifier.align(Alignment.CenterHorizontally), style = inter(11.sp, color = NQ.faint))
        }
    }
}
