package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.ImageBitmap
import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.i
import az.noqta.desktop.core.objs
import az.noqta.desktop.core.sn
import az.noqta.desktop.core.tr
import az.noqta.desktop.core.wt
import az.noqta.desktop.sections.Ctx
import az.noqta.desktop.ui.kit.DConfirm
import az.noqta.desktop.ui.kit.DLoad
import az.noqta.desktop.ui.kit.DPage
import az.noqta.desktop.ui.kit.Loadable
import az.noqta.desktop.ui.kit.RemoteImages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal val swatches = listOf(
    "#7CCDCB", "#14806E", "#0F4F46", "#111827", "#000000", "#FFFFFF",
    "#EA580C", "#DC2626", "#DB2777", "#7C3AED", "#2563EB", "#F59E0B",
)

/** Deterministic QR-like module grid, masked off the three finder squares. */
internal val qrCells: List<Pair<Int, Int>> = run {
    val n = 25
    val out = mutableListOf<Pair<Int, Int>>()
    var seed = 7L
    for (y in 0 until n) for (x in 0 until n) {
        // The three 8×8 corners (top-left, top-right, bottom-left) are skipped, leaving room for
        // finder squares; with n = 25, x > 16 covers columns 17..24.
        val inFinder = (x < 8 && y < 8) || (x > 16 && y < 8) || (x < 8 && y > 16)
        if (inFinder) continue
        // Linear congruential step modulo 2^31 from a fixed seed, so the pattern is identical on
        // every run and every recomposition.
        seed = (seed * 1103515245 + 12345) % 2147483648L
        // About 45% of the remaining cells are kept as dark modules.
        if (seed % 100 < 45) out += x to y
    }
    out
}

/** Cache of decoded stamp icons. */
internal val stampIcons = mutableMapOf<String, ImageBitmap>()

@Composable
fun LoyaltyScreen(ctx: Ctx) {
    val scope = rememberCoroutineScope()
    val state = remember { mutableStateOf<Loadable<MktPanelInfo>>(Loadable.Loading) }
    val rewards = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    val rewardCats = remember { mutableStateOf<List<Triple<Int, String, Boolean>>>(emptyList()) }
    val editing = remember { mutableStateOf(false) }
    val tick = remember { mutableStateOf(0) }

    // form state
    val title = remember { mutableStateOf("") }
    val logo = remember { mutableStateOf<MktUpload?>(null) }
    val color = remember { mutableStateOf("#7CCDCB") }
    val logoLayout = remember { mutableStateOf("auto") }
    val logoRight = remember { mutableStateOf("main") }
    val logoWhite = remember { mutableStateOf(false) } // white logo variant
    val prepLogo = remember { mutableStateOf<PreparedLogo?>(null) }
    val types = remember { mutableStateOf(setOf("discount")) }
    val previewMode = remember { mutableStateOf("apple") }
    val discount = remember { mutableStateOf("") }
    val bonusRate = remember { mutableStateOf("") }
    val bonusReward = remember { mutableStateOf("") }
    val ptsValue = remember { mutableStateOf("1") }
    val ptsMax = remember { mutableStateOf("50") }
    val levels = remember { mutableStateListOf<LevelRow>() }
    val expiry = remember { mutableStateOf("12") }
    val stampCount = remember { mutableStateOf("") }
    val stampReward = remember { mutableStateOf("") }
    val stampStyle = remember { mutableStateOf("text") }
    val stampColor = remember { mutableStateOf("") }
    val cbPct = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val formError = remember { mutableStateOf<String?>(null) }

    // campaign state
    val message = remember { mutableStateOf("") }
    val sending = remember { mutableStateOf(false) }
    val confirmSend = remember { mutableStateOf(false) }

    // Bumping tick reloads the pickers and the card; the retry action of DLoad does this.
    LaunchedEffect(tick.value) {
        // Field pickers (reward list + categories), loaded independently of the card.
        val rew = Api.get("panel/menu-list-all")
        // A failed request leaves the previous reward list in place.
        if (rew is ApiResult.Ok) {
            rewards.value = rew.result.objs().map {
                it.i("id") to (Mkt.pickName(it, "title") + (it.sn("branch_title")?.let { b -> " — $b" } ?: ""))
            }
        }
        val res = Api.get("panel/category-list")
        (res as? ApiResult.Ok)?.result?.objs()?.let { all ->
            val tops = all.filter { it.i("parent_id") == 0 }
            rewardCats.value = tops.flatMap { t ->
                listOf(Triple(t.i("id"), Mkt.pickName(t, "name"), false)) +
                    all.filter { it.i("parent_id") == t.i("id") }
                        .map { Triple(it.i("id"), Mkt.pickName(it, "name"), true) }
            }
        }
        when (val i = MktPanelInfo.load(true)) {
            null -> {
                // A failed reload keeps an already loaded card on screen; the error state is shown
                // only when nothing was loaded before.
                if (state.value.loaded == null) state.value = Loadable.Failed(tr("error_generic"))
            }
            else -> {
                // Once the card has loaded, an open edit keeps its form values; a refresh only
                // overwrites them when nothing is loaded yet or editing is off.
                if (state.value.loaded == null || !editing.value) {
                    fill(levels, title, logo, color, logoLayout, logoRight, logoWhite, types, discount, bonusRate, bonusReward, ptsValue, ptsMax, expiry, stampCount, formError, stampReward, stampStyle, stampColor, cbPct, i)
                }
                state.value = Loadable.Loaded(i)
            }
        }
    }
    // Decode the logo source and prepare it off the main thread; re-runs when the
    // upload or the saved logo changes.
    val loaded = state.value.loaded
    val logoSrc = loaded?.logo ?: ""
    val upload = logo.value
    // Keyed on both the upload and the saved logo path, so choosing a file or a reload that
    // changes the stored logo re-prepares the image.
    LaunchedEffect(upload, logoSrc) {
        // selected upload's preview, else the saved logo fetched from the server.
        val src = logo.value?.preview
            ?: RemoteImages.url(logoSrc)?.let { u -> RemoteImages.bytes(u, false)?.let { RemoteImages.decode(it, 1000) } }
        // With no upload and no decodable saved logo, the prepared logo is cleared instead of
        // keeping a stale one.
        prepLogo.value = if (src == null) null
        else withContext(Dispatchers.Default, LoyaltyScreenLoyaltyScreenClosure2x1x1x1(src))
    }

    // Reward picker options: placeholder, then category entries (when there are
    // categories), then the menu items ("c"+catId per category, else the menu item id).
    val levelOpts = remember(rewards.value, rewardCats.value) {
        buildList {
            // The empty key is the "nothing selected" entry and always comes first.
            add("" to wt("loyalty_stamp_reward_select_placeholder"))
            val cats = rewardCats.value
            if (cats.isNotEmpty()) {
                // "#cats" and "#items" keys mark group headings, kept apart from the "c"-prefixed
                // category ids and the plain numeric menu ids.
                add("#cats" to wt("loyalty_reward_group_cats"))
                cats.forEach { (id, n, sub) -> add("c$id" to "${if (sub) "    — " else "  "}$n · ${wt("loyalty_reward_any")}") }
                add("#items" to wt("loyalty_reward_group_items"))
            }
            // Items are indented only when category groups are shown above them.
            rewards.value.forEach { (id, t) -> add("$id" to "${if (cats.isNotEmpty()) "  " else ""}$t") }
        }
    }
    val whiteLogo = remember { mutableStateOf<PreparedLogo?>(null) }

    // White variant of the prepared logo, only while the white-logo option is on.
    LaunchedEffect(prepLogo.value, logoWhite.value) {
        val l = prepLogo.value
        // Cleared whenever the option is off or there is no prepared logo, so the white variant
        // never outlives its source.
        whiteLogo.value = if (logoWhite.value && l != null)
            withContext(Dispatchers.Default, LoyaltyScreenLoyaltyScreenClosure3x1x1(l))
        else null
    }

    DPage(wt("nav_mkt_loyalty"), wt("loyalty_heading")) {
        DLoad(
            state.value,
            { tick.value = tick.value + 1 },
            LoyaltyScreenLoyaltyScreenClosure4x2(
                scope, rewardCats, rewards, editing, levels, title, logo, color,
                logoLayout, logoRight, logoWhite, types, discount, bonusRate, bonusReward, ptsValue,
                ptsMax, expiry, stampCount, formError, stampReward, stampStyle, stampColor, cbPct,
                message, sending, confirmSend, previewMode, prepLogo, whiteLogo, levelOpts, saving, tick,
            ),
        )
    }

    if (confirmSend.value) {
        DConfirm(
            wt("loyalty_campaign_heading"), wt("loyalty_campaign_confirm"),
            wt("loyalty_campaign_send_btn"),
            onDismiss = { confirmSend.value = false },
            onConfirm = {
                scope.launch {
                    sending.value = true
                    // On failure the dialog stays open and the message is kept so it can be sent
                    // again.
                    when (Api.post("panel/notification-create", mapOf("message" to message.value))) {
                        is ApiResult.Ok -> {
                            confirmSend.value = false
                            message.value = ""
                        }
                        else -> Unit
                    }
                    // Reset after either outcome so the send action is available again.
                    sending.value = false
                }
            },
        )
    }
}
