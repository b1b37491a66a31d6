/*
 * Renders the loyalty card form as a composable that takes a Modifier. Each field reads and writes
 * a MutableState handed in by the owning screen, so every edit recomposes this form and leaves the
 * value with the owner. The logo layout, perk types and stamp style choices are drawn by separate
 * closures that get the matching state holder. The discount, bonus, cashback and stamp sections
 * appear only while their key is in the types set. The save button passes all the holders to save,
 * and cancel leaves edit mode.
 */
package az.noqta.desktop.sections.marketing

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DField
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.DPicker

import kotlinx.coroutines.CoroutineScope

/** The loyalty card form body: title, logo (layout, white, right-hand mark),
 * colour, perks (discount, bonus, cashback, stamp) and the save/cancel row.
 * All state lives in the owning screen and is reached through its delegates. */
internal class LoyaltyScreenLoyaltyScreenFormClosure4x2x1x3x1x1(
    private val titleState: MutableState<String>,
    private val info: MktPanelInfo,
    private val logoState: MutableState<MktUpload?>,
    private val logoLayoutState: MutableState<String>,
    private val logoWhiteState: MutableState<Boolean>,
    private val logoRightState: MutableState<String>,
    private val colorState: MutableState<String>,
    private val typesState: MutableState<Set<String>>,
    private val discountState: MutableState<String>,
    private val bonusRateState: MutableState<String>,
    private val bonusRewardState: MutableState<String>,
    private val ptsValueState: MutableState<String>,
    private val ptsMaxState: MutableState<String>,
    private val levels: SnapshotStateList<LevelRow>,
    private val expiryState: MutableState<String>,
    private val cbPctState: MutableState<String>,
    private val rewardOptions: List<Pair<String, String>>,
    private val stampCountState: MutableState<String>,
    private val stampRewardState: MutableState<String>,
    private val stampStyleState: MutableState<String>,
    private val prepLogoState: MutableState<PreparedLogo?>,
    private val stampColorState: MutableState<String>,
    private val formErrorState: MutableState<String?>,
    private val scope: CoroutineScope,
    private val savingState: MutableState<Boolean>,
    private val editingState: MutableState<Boolean>,
    private val tickState: MutableState<Int>,
) : ComposableBridge1(), @Composable (Modifier) -> Unit {

    // Delegated properties read and write through the holders. The ones declared val (types,
    // stampStyle, prepLogo, saving) are only read here, because their changes come from the choice
    // closures or from save.
    private var title by titleState
    private var logo by logoState
    private var logoWhite by logoWhiteState
    private var logoRight by logoRightState
    private var color by colorState
    // Only membership is checked here. The set is replaced by the types closure that receives
    // typesState, which recomposes this form.
    private val types by typesState
    private var discount by discountState
    private var bonusRate by bonusRateState
    private var bonusReward by bonusRewardState
    private var ptsValue by ptsValueState
    private var ptsMax by ptsMaxState
    private var expiry by expiryState
    private var cbPct by cbPctState
    private var stampCount by stampCountState
    private var stampReward by stampRewardState
    private val stampStyle by stampStyleState
    // The explicit nullable type lets prepLogo be null-checked by the stamp logo warning below.
    private val prepLogo: PreparedLogo? by prepLogoState
    private var stampColor by stampColorState
    private var formError: String? by formErrorState
    private val saving by savingState
    // Only the cancel button writes editing.
    private var editing by editingState

    @Composable
    override fun invoke(m: Modifier) {
        // The outer column spaces the form's sections 14.dp apart.
        Column(m, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Input is cut to 80 characters before it is stored, so pasting 100 characters
                // keeps only the first 80.
                DField(
                    wt("loyalty_card_title_label"),
                    title,
                    { title = it.take(80) },
                    Modifier.widthIn(max = 560.dp).fillMaxWidth(),
                    wt("loyalty_card_title_placeholder"),
                )
                MktHint(wt("loyalty_card_title_hint"))
            }

            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // info.logo is passed alongside the new upload, and the callback replaces the
                // stored upload with whatever the field returns.
                MktPhotoField(wt("loyalty_logo_label"), "logo_image", info.logo, logo) { logo = it }
                // The logo hint and the trim hint are joined with one space into a single hint.
                MktHint(wt("loyalty_logo_hint") + " " + wt("loyalty_logo_trim_hint"))
            }

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                MktLabel(wt("loyalty_logo_layout_label"))
                // The layout choices live in a closure that gets logoLayoutState directly. This
                // class never reads the layout itself; it only passes the holder to save.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = LoyaltyScreenLoyaltyScreenFormClosure4x2x1x3x1x1x1x3x1(logoLayoutState),
                )
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    // The checkbox shows logoWhite and writes the new checked value straight back.
                    MktCheck(wt("loyalty_logo_white"), logoWhite, checked = { logoWhite = it })
                    MktHint(wt("loyalty_logo_white_hint"))
                }

                // Each id is paired with its label key, for example "name" shows
                // wt("loyalty_logo_right_name"). The stored value is the id, not the label.
                DPicker(wt("loyalty_logo_right_label"),
                    listOf("main", "name", "none").map { it to wt("loyalty_logo_right_$it") },
                    logoRight, { logoRight = it }, Modifier.widthIn(max = 360.dp).fillMaxWidth())
            }

            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                ColorField(wt("loyalty_color_label"), color) { color = it }
                MktHint(wt("loyalty_color_hint"))
            }

            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                MktHint(wt("loyalty_types_hint"))
                // The perk type toggles are drawn by a closure that edits typesState. The sections
                // below react to that set.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(20.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    content = LoyaltyScreenLoyaltyScreenFormClosure4x2x1x3x1x1x1x5x1(typesState),
                )
            }

            // A hidden section keeps its value, because the state lives with the owner. Unticking
            // a type and ticking it again brings the old text back.
            if ("discount" in types) {
                DField(wt("loyalty_discount_label"), discount, { discount = it },
                    Modifier.width(220.dp), placeholder = "10", numeric = true)
            }
            // The bonus section groups the earn and reward rates, the points value and max, the
            // levels and the expiry.
            if ("bonus" in types) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Bottom) {
                        // Both fields have weight 1f, so they split the row's width equally.
                        DField(wt("loyalty_bonus_rate_label"), bonusRate, { bonusRate = it },
                            Modifier.weight(1f),
                            placeholder = wt("loyalty_bonus_rate_placeholder"), numeric = true)
                        DField(wt("loyalty_bonus_reward_label"), bonusReward, { bonusReward = it },
                            Modifier.weight(1f),
                            placeholder = wt("loyalty_bonus_reward_placeholder"), numeric = true)
                    }

                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Bottom) {
                        DField(wt("gp_pts_value_label"), ptsValue, { ptsValue = it },
                            Modifier.weight(1f), numeric = true)
                        DField(wt("gp_pts_max_label"), ptsMax, { ptsMax = it },
                            Modifier.weight(1f), numeric = true)
                    }

                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        MktLabel(wt("gl_levels_label"))
                        // Each row edits the LevelRow object in place. Its index decides whether
                        // the "from" threshold can be edited.
                        levels.forEachIndexed { i, l ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top) {
                                // Level names are cut to 30 characters.
                                DInput(l.name, { l.name = it.take(30) },
                                    Modifier.weight(1f),
                                    placeholder = wt("gl_level_name"))
                                // The first level always starts at 0 and can't be edited.
                                DInput(if (i == 0) "0" else l.from, { l.from = it },
                                    Modifier.width(130.dp), placeholder = wt("gl_level_from"),
                                    numeric = true, enabled = i != 0)
                                // The percent field stays editable on every row, including the
                                // first.
                                DInput(l.pct, { l.pct = it }, Modifier.width(90.dp),
                                    placeholder = "%", numeric = true)
                            }
                        }
                        MktHint(wt("gl_levels_hint"))
                    }

                    // Expiry is a numeric field with a fixed 320.dp width.
                    DField(wt("gl_expiry_label"), expiry, { expiry = it },
                        Modifier.width(320.dp), numeric = true)
                }
            }
            // The cashback percent shows "5" as a placeholder only; no value is prefilled.
            if ("cashback" in types) {
                Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    DField(wt("loyalty_cashback_label"), cbPct, { cbPct = it },
                        Modifier.width(220.dp), placeholder = "5", numeric = true)
                    MktHint(wt("loyalty_cashback_hint"))
                }
            }
            // Everything from the stamp count down to the style hint appears only while "stamp" is
            // in the types set.
            if ("stamp" in types) {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Bottom) {
                        // The stamp count field has a fixed 220.dp width. The reward picker beside
                        // it takes the rest of the row.
                        DField(wt("loyalty_stamp_count_label"), stampCount, { stampCount = it },
                            Modifier.width(220.dp), placeholder = "5", numeric = true)
                        DPicker(wt("loyalty_stamp_reward_label"), rewardOptions, stampReward,
                            { if (!it.startsWith("#")) stampReward = it },  // ids starting with '#' aren't selectable
                            Modifier.weight(1f))
                    }
                // The label and the style choices sit in the stamp column under the count/reward
                // row.
                MktLabel(wt("loyalty_stamp_style_label"))
                // The style closure writes stampStyleState, and the logo and colour blocks below
                // branch on that value.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = LoyaltyScreenLoyaltyScreenFormClosure4x2x1x3x1x1x1x9x2(stampStyleState),
                )
                // The logo style shows hints instead of the colour controls.
                if (stampStyle == "logo") {
                    // Warn unless a prepared logo is roughly square.
                    val l = prepLogo
                    // The square warning appears when no prepared logo exists, or when its ratio
                    // is outside 0.5 to 2.0. A ratio of 2.5 or 0.4 shows it; a ratio of 1.0 does
                    // not.
                    if (l == null || l.ratio < 0.5f || l.ratio > 2.0f)
                        MktHint(wt("loyalty_stamp_logo_square"))
                    // The requirement hint is always shown for the logo style.
                    MktHint(wt("loyalty_stamp_logo_req"))
                }
                // Colour of the drawn mark: blank = automatic, unchecking switches to white.
                // Not shown for logo/text styles.
                if (stampStyle != "logo" && stampStyle != "text") Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The box is checked exactly when stampColor is empty. Unchecking stores
                    // "#FFFFFF", and checking clears the colour back to "".
                    MktCheck(wt("loyalty_stamp_color_auto"), stampColor.isEmpty(),
                        checked = { on -> stampColor = if (on) "" else "#FFFFFF" })
                    // The picker appears only with an explicit colour. If the field sets the
                    // colour to "", the picker disappears and the auto box becomes checked.
                    if (stampColor.isNotEmpty())
                        ColorField("", stampColor) { stampColor = it }
                }
                // The style hint closes the stamp column and is shown whatever style is picked.
                MktHint(wt("loyalty_stamp_style_hint"))
                }
            }

            // A notice appears only while formError holds a message. Cancel clears it.
            formError?.let { DNotice(it) }

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The button shows its loading state while saving is true. Passing the holders
                // rather than their current values lets save read and update them, including
                // saving, formError, editing and the tick counter.
                DButton(
                    wt("loyalty_save"), kind = BtnKind.Primary, loading = saving,
                    onClick = {
                        save(levels, scope, typesState, formErrorState, savingState, titleState,
                            colorState, logoLayoutState, logoRightState, logoWhiteState, cbPctState,
                            stampStyleState, stampColorState, discountState, bonusRateState, bonusRewardState,
                            ptsValueState, ptsMaxState, expiryState, stampCountState, stampRewardState,
                            logoState, editingState, tickState)
                    },
                )
                // Cancel appears only when info.hasCard is true. It turns editing off and clears
                // the error, but leaves every field's value as it is.
                if (info.hasCard) DButton(
                    wt("loyalty_cancel"),
                    onClick = { editing = false; formError = null },
                )
            }
        }
    }
}
