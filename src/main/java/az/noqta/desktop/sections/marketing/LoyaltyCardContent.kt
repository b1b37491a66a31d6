/*
 * Renders the loyalty card's header row: a preview of the saved card, its title with summary text
 * lines, two download buttons and an edit toggle. All form state is owned by the caller and passed
 * in as MutableState holders. Entering edit mode first copies the saved panel info into those
 * holders via fill, then flips the editing flag, so the form opens pre-populated from the saved
 * values.
 */
package az.noqta.desktop.sections.marketing

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.PhoneIphone
import androidx.compose.material.icons.outlined.Wallet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Top card — preview, title with summary lines, and download/edit actions. */
@Composable
fun ColumnScope.LoyaltyCardContent(
    info: MktPanelInfo,
    levels: SnapshotStateList<LevelRow>,
    rewardCats: MutableState<List<Triple<Int, String, Boolean>>>,
    rewards: MutableState<List<Pair<Int, String>>>,
    editing: MutableState<Boolean>,
    title: MutableState<String>,
    logo: MutableState<MktUpload?>,
    color: MutableState<String>,
    logoLayout: MutableState<String>,
    logoRight: MutableState<String>,
    logoWhite: MutableState<Boolean>,
    types: MutableState<Set<String>>,
    discount: MutableState<String>,
    bonusRate: MutableState<String>,
    bonusReward: MutableState<String>,
    ptsValue: MutableState<String>,
    ptsMax: MutableState<String>,
    expiry: MutableState<String>,
    stampCount: MutableState<String>,
    formError: MutableState<String?>,
    stampReward: MutableState<String>,
    stampStyle: MutableState<String>,
    stampColor: MutableState<String>,
    cbPct: MutableState<String>,
    scope: CoroutineScope,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
        // The preview is drawn from the saved info rather than the form states, so unsaved edits
        // don't show here; it gets a null logo and the saved logo path, at a fixed 220 by 80 dp.
        CardPreview(
            color = Mkt.color(info.color),
            logo = null, logoPath = info.logo, title = info.title, modifier = Modifier.size(220.dp, 80.dp)
        )
        // The weight of 1f makes the text column take the leftover width, which pushes the buttons
        // to the right edge.
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // A blank title falls back to the localized logo-only label.
            Text(info.title.ifBlank { wt("loyalty_logo_only_label") }, style = inter(16.sp, FontWeight.Bold, NQ.black))
            // Each string returned by summaryLines becomes its own gray line under the title.
            summaryLines(rewardCats, rewards, info).forEach { Text(it, style = inter(13.sp, color = NQ.gray)) }
        }
        DButton(wt("loyalty_download"), icon = Icons.Outlined.PhoneIphone) {
            // The click only starts a coroutine in the caller's scope, so the handler returns at
            // once and the work is cancelled if that scope is cancelled.
            scope.launch(block = LoyaltyScreenLoyaltyScreenClosure4x2x1x1x1x2x1x1())
        }
        DButton(wt("loyalty_download_google"), icon = Icons.Outlined.Wallet) {
            scope.launch(block = LoyaltyScreenLoyaltyScreenClosure4x2x1x1x1x3x1x1())
        }
        // The kind is Teal while editing and Secondary otherwise, so the button shows the current
        // mode.
        DButton(
            wt("loyalty_edit"), icon = Icons.Outlined.Edit,
            kind = if (editing.value) BtnKind.Teal else BtnKind.Secondary,
        ) {
            // fill runs only when switching into edit mode, overwriting any values left in the
            // form states from an earlier session with the saved info; switching out leaves the
            // states untouched.
            if (!editing.value) fill(
                levels, title, logo, color, logoLayout, logoRight, logoWhite, types, discount,
                bonusRate, bonusReward, ptsValue, ptsMax, expiry, stampCount, formError,
                stampReward, stampStyle, stampColor, cbPct, info
            )
            editing.value = !editing.value
        }
    }
}
