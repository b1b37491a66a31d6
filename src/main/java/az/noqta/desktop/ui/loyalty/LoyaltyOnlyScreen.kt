package az.noqta.desktop.ui.loyalty

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Store
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.AppState
import az.noqta.desktop.core.Session
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.BtnKind
import az.noqta.desktop.ui.kit.DButton
import az.noqta.desktop.ui.kit.DCard
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.DNotice
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.ScanBus
import az.noqta.desktop.ui.kit.inter
import az.noqta.desktop.ui.kit.scanBursts
import kotlinx.coroutines.launch

/**
 * The surface a loyalty-only plan (no POS) shows instead of the product: a guest's card is looked
 * up by its serial (typed, or read by a card scanner), then stamps are added or a reward redeemed.
 * [embedded] drops the branch and sign-out buttons when a host screen already has them.
 */
@Composable
fun LoyaltyOnlyScreen(
    session: Session,
    onChangeBranch: () -> Unit = {},
    embedded: Boolean = false,
    onLogout: (() -> Unit)? = null,
    ops: LoyaltyOps = remember { LoyaltyOps() },
) {
    val scope = rememberCoroutineScope()
    val branch = session.branch ?: 0
    val focus = remember { FocusRequester() }
    val refreshing = remember { mutableStateOf(false) }
    var serial by remember { mutableStateOf("") }
    var guest by remember { mutableStateOf<LoyaltyGuest?>(null) }
    var tab by remember { mutableStateOf(LoTab.Stamps) }
    var qty by remember { mutableStateOf(1) }
    var busy by remember { mutableStateOf(false) }
    var done by remember { mutableStateOf<LoDone?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    fun call(action: suspend () -> ApiResult, after: (LoyaltyGuest) -> Unit) {
        if (busy) return
        busy = true; error = null; done = null
        scope.launch {
            when (val r = action()) {
                is ApiResult.Ok -> LoyaltyGuest.parse(r.result).also { guest = it; after(it) }
                is ApiResult.Err -> error = r.message
            }
            busy = false
            refocus(focus)
        }
    }
    fun lookup(code: String) {
        serial = code.trim()
        if (serial.isNotEmpty()) call({ ops.lookup(branch, serial) }) { tab = LoTab.Stamps; qty = 1 }
    }

    LaunchedEffect(Unit) {
        refocus(focus)
        ScanBus.cards.collect { lookup(it) }
    }

    Column(
        Modifier.fillMaxSize().background(NQ.bg).focusRequester(focus).focusable()
            .scanBursts(anywhere = true) { lookup(it) }.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Column(Modifier.weight(1f)) {
                Text(wt("loyalty_only_title"), style = inter(22.sp, FontWeight.Bold, NQ.black))
                Text(session.branchName.ifBlank { session.displayName }, style = inter(13.sp, color = NQ.gray))
            }
            DButton(wt("loyalty_refresh_plan"), Icons.Outlined.Refresh, loading = refreshing.value, onClick = {
                scope.launch(block = LoyaltyOnlyScreenLoyaltyOnlyScreenClosure5x1x2x1x1(refreshing, focus))
            })
            if (!embedded) {
                if (session.isOwner) DButton(wt("change_branch"), Icons.Outlined.Store, onClick = onChangeBranch)
                DButton(wt("logout"), Icons.Outlined.Logout, onClick = {
                    onLogout?.invoke() ?: scope.launch { AppState.logout() }
                })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            DInput(serial, { serial = it }, Modifier.widthIn(max = 360.dp), placeholder = wt("loyalty_scan_hint"),
                imeSend = { lookup(serial) })
            DButton(wt("loyalty_find"), Icons.Outlined.Search, BtnKind.Primary, enabled = serial.isNotBlank(),
                loading = busy && guest == null, onClick = { lookup(serial) })
        }
        error?.let { DNotice(it) }
        done?.let { d ->
            DNotice(listOf(d.text, d.sub).filter { it.isNotBlank() }.joinToString(" · ") +
                if (d.newReward) " · " + wt("loyalty_new_reward") else "", error = false)
        }
        guest?.let { g ->
            DCard(Modifier.widthIn(max = 560.dp), title = g.displayName) {
                Text("${wt("loyalty_card")} ${g.serial}", style = inter(12.sp, color = NQ.gray))
                StampDots(g.stamps, g.stampCount)
                if (g.reward.isNotBlank()) Text("${wt("loyalty_reward")}: ${g.reward}", style = inter(13.sp, color = NQ.text2))
                if (g.lastAt.isNotBlank()) Text("${wt("loyalty_last_visit")}: ${g.lastAt}", style = inter(12.sp, color = NQ.gray))
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    LoTab.entries.forEach { t ->
                        DButton(wt(if (t == LoTab.Stamps) "loyalty_tab_stamps" else "loyalty_tab_redeem"),
                            kind = if (t == tab) BtnKind.Teal else BtnKind.Ghost, onClick = { tab = t })
                    }
                }
                when (tab) {
                    LoTab.Stamps -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        DButton("−", enabled = qty > 1, onClick = { qty-- })
                        Text("$qty", style = inter(18.sp, FontWeight.SemiBold, NQ.black))
                        DButton("+", onClick = { qty++ })
                        DButton(wt("loyalty_add_stamps"), kind = BtnKind.Primary, loading = busy, onClick = {
                            call({ ops.stamp(branch, g.serial, qty) }) {
                                done = LoDone(wt("loyalty_stamps_added", it.added), it.displayName, it.rewards > 0)
                                qty = 1
                            }
                        })
                    }
                    LoTab.Redeem -> Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text("${wt("loyalty_rewards_available")}: ${g.rewardsAvailable}", style = inter(13.sp, color = NQ.text2))
                        DButton(wt("loyalty_redeem"), kind = BtnKind.Primary, enabled = g.rewardsAvailable > 0,
                            loading = busy, onClick = {
                                call({ ops.redeem(branch, g.serial) }) { done = LoDone(wt("loyalty_redeemed"), g.reward) }
                            })
                    }
                }
            }
        }
    }
}

/** A guest's stamp card inside a guest card: the stamps, the reward and its redeem button. Without
 *  [onRedeem] the reward of guest [cfg] is redeemed here and [onRedeemed] follows a success. */
@Composable
internal fun GuestStampBlock(cfg: Int, card: GuestStampCard, onRedeemed: () -> Unit = {}, onRedeem: (() -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    Column(
        Modifier.fillMaxWidth().clip(androidx.compose.foundation.shape.RoundedCornerShape(10.dp))
            .background(NQ.Teal50).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(wt("loyalty_stamp_card"), style = inter(13.sp, FontWeight.SemiBold, NQ.black))
        StampDots(card.stamps, card.count)
        if (card.reward.isNotBlank()) Text("${wt("loyalty_reward")}: ${card.reward}", style = inter(12.sp, color = NQ.text2))
        if (card.rewards > 0) DButton("${wt("loyalty_redeem")} (${card.rewards})", kind = BtnKind.Primary,
            loading = busy.value, onClick = {
                if (onRedeem != null) onRedeem()
                else {
                    busy.value = true
                    scope.launch(block = GuestStampBlockGuestStampBlockClosure4x1x1(
                        GuestStampBlockGuestStampBlockClosure1x1, cfg, onRedeemed, busy))
                }
            })
    }
}

/** One dot per stamp of the card, the collected ones filled. */
@Composable
private fun StampDots(stamps: Int, count: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        repeat(count.coerceIn(0, 20)) { i ->
            Box(Modifier.size(18.dp).clip(CircleShape).background(if (i < stamps) NQ.TealDark else NQ.border))
        }
        Text("$stamps / $count", style = inter(12.sp, color = NQ.gray))
    }
}

/** Redeems the reward of the guest with this id. */
suspend fun redeemGuestReward(guestId: Int): ApiResult =
    Api.post("panel/loyalty-reward-redeem", mapOf("guest_id" to guestId))

/**
 * Gives the keyboard focus back to the screen, so a card scanner's keys reach it. A focus request reads the
 * screen's layout state, so one made where a call resumed (off the UI thread) is passed to the UI thread.
 */
internal fun refocus(focus: FocusRequester) {
    if (java.awt.EventQueue.isDispatchThread()) runCatching { focus.requestFocus() }
    else java.awt.EventQueue.invokeLater { runCatching { focus.requestFocus() } }
}
