package az.noqta.desktop.terminal

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPicker
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

// Part of a larger file that holds the terminal setup screen. This part
// defines SetupForm, the composable that draws the branch header, the
// name and zone fields, the device line, the error notice and the
// connect and back buttons.

@Composable
fun SetupForm(
    branchTitle: String,
    name: String,
    onName: (String) -> Unit,
    zones: List<String>,
    zone: String,
    onZone: (String) -> Unit,
    device: String,
    error: String?,
    busy: Boolean,
    onConnect: () -> Unit,
    onBack: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description because the branch title beside it carries the
        // meaning.
        Icon(Icons.Outlined.Storefront, null, modifier = Modifier.size(20.dp), tint = NQ.TealDark)
        Spacer(Modifier.width(8.dp))
        Text(branchTitle, style = inter(15.sp, FontWeight.SemiBold, NQ.Black))
    }
    DField(tr("desk_term_name"), name, onName)
    // The first option has an empty-string key labelled with the all-zones text, so a zone of ""
    // selects it. Each zone name serves as both key and label.
    DPicker(
        tr("desk_term_zone"),
        listOf("" to tr("desk_term_all_zones")) + zones.map { it to it },
        zone, onZone, Modifier.fillMaxWidth(),
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Computer, null, modifier = Modifier.size(15.dp), tint = NQ.Faint)
        Spacer(Modifier.width(6.dp))
        Text(tr("desk_term_device", device), style = inter(12.sp, color = NQ.Gray))
    }
    // The notice is drawn whenever error is non-null, even when it is an empty string.
    error?.let { DNotice(it) }
    // Connect stays disabled while the name is empty or whitespace only. busy is passed
    // separately, so the button can be enabled and busy at once.
    DButton(tr("desk_term_connect"), kind = BtnKind.Primary, enabled = name.isNotBlank(), busy = busy, modifier = Modifier.fillMaxWidth(), onClick = onConnect)
    DButton(tr("back"), Icons.AutoMirrored.Outlined.ArrowBack, BtnKind.Ghost, onClick = onBack)
}
