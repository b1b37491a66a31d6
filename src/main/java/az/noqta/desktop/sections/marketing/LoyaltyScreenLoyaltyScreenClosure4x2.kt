/*
 * Renders the loyalty panel for one loaded MktPanelInfo by handing the work to an inner content
 * object. It keeps a coroutine scope, the fixed reward options list and about thirty state holders
 * covering reward categories, level rows, branding, program types, point and stamp settings,
 * campaign message, preview mode, prepared logos and busy flags. It implements the composable
 * function type taking MktPanelInfo, so a caller can use an instance directly as a composable
 * lambda. Each call forwards the same state object references, so the inner content reads and
 * writes the state that the creator of this object also holds.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import az.noqta.desktop.ui.kit.DScroll

import kotlinx.coroutines.CoroutineScope

/** Scrollable content of the loyalty panel for the loaded panel info. */
internal class LoyaltyScreenLoyaltyScreenClosure4x2(
    private val scope: CoroutineScope,
    private val rewardCats: MutableState<List<Triple<Int, String, Boolean>>>,
    private val rewards: MutableState<List<Pair<Int, String>>>,
    private val editing: MutableState<Boolean>,
    private val levels: SnapshotStateList<LevelRow>,
    private val title: MutableState<String>,
    private val logo: MutableState<MktUpload?>,
    private val color: MutableState<String>,
    private val logoLayout: MutableState<String>,
    private val logoRight: MutableState<String>,
    private val logoWhite: MutableState<Boolean>,
    private val types: MutableState<Set<String>>,
    private val discount: MutableState<String>,
    private val bonusRate: MutableState<String>,
    private val bonusReward: MutableState<String>,
    private val ptsValue: MutableState<String>,
    private val ptsMax: MutableState<String>,
    private val expiry: MutableState<String>,
    private val stampCount: MutableState<String>,
    private val formError: MutableState<String?>,
    private val stampReward: MutableState<String>,
    private val stampStyle: MutableState<String>,
    private val stampColor: MutableState<String>,
    private val cbPct: MutableState<String>,
    private val message: MutableState<String>,
    private val sending: MutableState<Boolean>,
    private val confirmSend: MutableState<Boolean>,
    private val previewMode: MutableState<String>,
    private val prepLogo: MutableState<PreparedLogo?>,
    private val whiteLogo: MutableState<PreparedLogo?>,
    private val rewardOptions: List<Pair<String, String>>,
    private val saving: MutableState<Boolean>,
    private val tick: MutableState<Int>,
) : ComposableBridge1(), @Composable (MktPanelInfo) -> Unit {
  // Each call, including every recomposition, constructs a new
  // LoyaltyScreenLoyaltyScreenClosure4x2x1; only the info argument can differ between calls, while
  // the state references stay the ones captured at construction.
  @Composable
  override fun invoke(info: MktPanelInfo) {
    // The inner object's constructor is positional. It takes info first and then every held value
    // in this class's constructor order, so adding or reordering a state holder here needs the
    // same change in both constructors.
    DScroll(
        content =
            LoyaltyScreenLoyaltyScreenClosure4x2x1(
                info,
                scope,
                rewardCats,
                rewards,
                editing,
                levels,
                title,
                logo,
                color,
                logoLayout,
                logoRight,
                logoWhite,
                types,
                discount,
                bonusRate,
                bonusReward,
                ptsValue,
                ptsMax,
                expiry,
                stampCount,
                formError,
                stampReward,
                stampStyle,
                stampColor,
                cbPct,
                message,
                sending,
                confirmSend,
                previewMode,
                prepLogo,
                whiteLogo,
                rewardOptions,
                saving,
                tick,
            )
    )
  }
}
