/*
 * Renders the loyalty card preview column: a heading, an Apple/Google wallet toggle, the wallet
 * preview itself and a hint. It reads form values from mutable states owned by the caller, turns
 * blank or invalid entries into fixed placeholder defaults, and passes them to WalletPreview.
 * Because the states are read during composition, any change to them redraws the preview.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge0

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter

/**
 * Holds the caller's states by reference; of them, only previewMode is ever written here.
 */
internal class LoyaltyScreenLoyaltyScreenPreviewClosure4x2x1x3x1x1(
    private val previewMode: MutableState<String>,
    private val color: MutableState<String>,
    private val prepLogo: MutableState<PreparedLogo?>,
    private val logoLayout: MutableState<String>,
    private val logoRight: MutableState<String>,
    private val title: MutableState<String>,
    private val types: MutableState<Set<String>>,
    private val discount: MutableState<String>,
    private val stampCount: MutableState<String>,
    private val bonusReward: MutableState<String>,
    private val stampReward: MutableState<String>,
    private val rewardCats: MutableState<List<Triple<Int, String, Boolean>>>,
    private val rewards: MutableState<List<Pair<Int, String>>>,
    private val cbPct: MutableState<String>,
    private val stampStyle: MutableState<String>,
    private val stampColor: MutableState<String>,
    private val whiteLogo: MutableState<PreparedLogo?>,
    private val logoWhite: MutableState<Boolean>,
) : ComposableBridge0(), @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Column(Modifier.width(340.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(wt("loyalty_preview_heading"), style = inter(14.sp, FontWeight.SemiBold, NQ.black))
            val wallets = listOf("apple" to "Apple Wallet", "google" to "Google Wallet")
            val selected = previewMode.value
            // Writing previewMode triggers recomposition, so isGoogle below picks up the new
            // choice.
            MktSegment(wallets, selected, onSelected = { previewMode.value = it })
            val isGoogle = previewMode.value == "google"
            val pCol = color.value
            val pLogo = prepLogo.value
            val pLayout = logoLayout.value
            val pLogoRight = logoRight.value
            val pTitle = title.value.trim()
            // Filtering CARD_TYPES keeps that list's order and drops any entry of the set not in
            // it.
            val pTypes = MktPanelInfo.CARD_TYPES.filter { it in types.value }
            // Non-numeric, zero or negative input falls back to 10, e.g. " 15 " gives 15 but "0"
            // or "abc" give 10; stamps work the same with 6.
            val pDiscount = (discount.value.trim().toIntOrNull()?.takeIf { it > 0 }) ?: 10
            val pStamps = (stampCount.value.trim().toIntOrNull()?.takeIf { it > 0 }) ?: 6
            // Trimming first means whitespace-only input also shows a dash.
            val pBonus = bonusReward.value.trim().ifEmpty { "—" }
            // When rewardTitle returns null, the preview shows a dash instead.
            val pStamp = rewardTitle(rewardCats, rewards, stampReward.value) ?: "—"
            // A comma is accepted as decimal separator, so "2,5" parses as 2.5 before Mkt.num
            // formats it; invalid or non-positive input shows "5".
            val pCbPct = cbPct.value.replace(',', '.').trim().toDoubleOrNull()?.takeIf { it > 0 }
                ?.let { Mkt.num(it) } ?: "5"
            val pStampStyle = stampStyle.value
            val pStampColor = stampColor.value
            // Falls back to the regular logo when no white variant was prepared
            val pWhiteLogo = whiteLogo.value ?: prepLogo.value
            val pLogoWhite = logoWhite.value
            // Arguments are positional, so their order must match WalletPreview's parameters.
            WalletPreview(
                isGoogle, pCol, pLogo, pLayout, pLogoRight, pTitle, pTypes, pDiscount, pStamps, pBonus, pStamp,
                pCbPct, pStampStyle, pStampColor, pWhiteLogo, pLogoWhite,
            )
            MktHint(wt("loyalty_preview_hint"))
        }
    }
}
