package az.noqta.desktop.ui.kit

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr

/** Asks before an action whether the guest collects stamps: scan a card, pick a guest, or skip. */
@Composable
fun StampAskSheet(text: String, onScan: () -> Unit, onGuest: () -> Unit, onSkip: () -> Unit, onDismiss: () -> Unit) {
    DSheet(title = tr("stamp_ask_title"), onClose = onDismiss, width = 420.dp) {
        if (text.isNotBlank()) Text(text, style = inter(13.5.sp, color = NQ.text2))
        DButton(tr("stamp_ask_scan"), kind = BtnKind.Primary, modifier = Modifier.fillMaxWidth(), onClick = onScan)
        DButton(tr("stamp_ask_guest"), modifier = Modifier.fillMaxWidth(), onClick = onGuest)
        DButton(tr("stamp_ask_skip"), kind = BtnKind.Ghost, modifier = Modifier.fillMaxWidth(), onClick = onSkip)
    }
}
