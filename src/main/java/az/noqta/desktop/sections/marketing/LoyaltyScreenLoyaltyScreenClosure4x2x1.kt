/*
 * Renders the body of a loyalty marketing column and chooses which cards to show from two inputs:
 * whether a card already exists and whether it is being edited. The constructor receives the
 * screen's state holders, and the same holders are passed on to the card content, the campaign
 * sender and the preview-and-form closure. Because these are shared `MutableState` and
 * `SnapshotStateList` objects, a value written through one child is read by the others on the next
 * recomposition.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier

import az.noqta.desktop.core.PlanStore
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.DNotice

import kotlinx.coroutines.CoroutineScope

internal class LoyaltyScreenLoyaltyScreenClosure4x2x1(
    private val info: MktPanelInfo,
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
) : ComposableBridge1(), @Composable (ColumnScope) -> Unit {
    // The three card conditions are checked separately rather than as an if/else chain. With
    // `hasCard` true and `editing` false, the card content and the campaign card are shown. With
    // both true, the card content and the form are shown and the campaign card is not. With
    // `hasCard` false, only the form is shown, whatever `editing` holds. Reading `editing.value`
    // here makes the column recompose whenever that value changes.
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // ── Not configured: just show notice ──
        if (!info.passKitConfigured) {
            // Nothing returns after the notice, so the cards below are still evaluated when
            // PassKit is not configured.
            DNotice(wt("loyalty_not_configured"), false)
        }

        // ── Active loyalty card ──
        if (info.hasCard) MktCard(
            content = {
                LoyaltyCardContent(
                    info, levels, rewardCats, rewards, editing, title, logo, color, logoLayout, logoRight,
                    logoWhite, types, discount, bonusRate, bonusReward, ptsValue, ptsMax, expiry, stampCount,
                    formError, stampReward, stampStyle, stampColor, cbPct, scope,
                )
            }
        )

        // ── Campaign message (only while not editing and not hidden by the plan) ──
        if (info.hasCard && !editing.value && !PlanStore.info.hidden("#loyaltyCampaign"))
            // Of the shared state, the campaign card receives only the message text, the sending
            // and confirm flags, and `info`.
            MktCard(
                content = LoyaltyScreenLoyaltyScreenClosure4x2x1x2(info, message, sending, confirmSend)
            )

        // ── No card yet OR editing: preview + form ──
        if (!info.hasCard || editing.value) MktCard(
            content = {
                BoxWithConstraints(
                    Modifier.fillMaxWidth(),
                    content = LoyaltyScreenLoyaltyScreenClosure4x2x1x3x1(
                        previewMode,
                        color,
                        prepLogo,
                        logoLayout,
                        logoRight,
                        title,
                        types,
                        discount,
                        stampCount,
                        bonusReward,
                        stampReward,
                        rewardCats,
                        rewards,
                        cbPct,
                        stampStyle,
                        stampColor,
                        whiteLogo,
                        logoWhite,
                        info,
                        logo,
                        bonusRate,
                        ptsValue,
                        ptsMax,
                        levels,
                        expiry,
                        rewardOptions,
                        formError,
                        scope,
                        saving,
                        editing,
                        tick
                    )
                )
            }
        )
    }
}
