package az.noqta.desktop.terminal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * Lists the branches to pick from, with a hint when there are none, an optional error notice
 * and a back button.
 */
@Composable
fun SetupBranchList(
    branches: List<Pair<Int, String>>,
    error: String?,
    onPick: (Pair<Int, String>) -> Unit,
    onBack: () -> Unit,
) {
    Text(tr("desk_term_pick_branch"), style = inter(15.sp, FontWeight.SemiBold, NQ.black))
    if (branches.isEmpty()) {
        Text(
            tr("branchpicker_empty"),
            style = inter(13.sp, color = NQ.gray),
            textAlign = TextAlign.Center,
        )
    }
    // One row per pair. The whole pair goes to onPick, so the caller gets the Int along with the
    // name, though only the name is shown. The clip comes before clickable so the press ripple
    // stays inside the rounded corners.
    branches.forEach { b ->
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .border(1.dp, NQ.border, RoundedCornerShape(10.dp))
                    .clickable(onClick = { onPick(b) })
                    .pointerHoverIcon(PointerIcon.Hand)
                    .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // The content description is null because the name text already labels the row.
            Icon(Icons.Outlined.Storefront, null, Modifier.size(22.dp), tint = NQ.tealDark)
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the name fill the leftover width, which pushes the chevron to the
            // right edge.
            Text(b.second, Modifier.weight(1f), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
            Icon(Icons.Outlined.ChevronRight, null, tint = NQ.faint)
        }
    }
    // The notice sits below the list, so it also shows next to the empty hint.
    if (error != null) DNotice(error)
    DButton(tr("back"), icon = Icons.AutoMirrored.Outlined.ArrowBack, kind = BtnKind.Ghost, onClick = onBack)
}
