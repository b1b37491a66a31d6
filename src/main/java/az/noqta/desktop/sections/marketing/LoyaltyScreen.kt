/*
 * Builds the loyalty screen of a Compose Desktop panel: a form for the loyalty card, a live wallet
 * preview of that card, and a push-message campaign sender. LoyaltyScreen keeps every form value
 * in remembered state holders. A LaunchedEffect keyed on tick loads the reward lists and the card
 * and copies the card into those holders through fill. Raising tick, from the retry action or
 * after a successful save, runs the load again. The editor reads and writes the holders through
 * the small read/write helpers, and save posts them back as multipart fields. Logo bitmaps are
 * prepared in background effects. WalletPreview then draws an Apple-style or Google-style pass
 * with resolveLogoLayout, resolveStampStyle, StampGrid and the drawn QR.
 */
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.ui.kit.NQ
import az.noqta.desktop.ui.kit.inter
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import az.noqta.desktop.ui.kit.DInput
import az.noqta.desktop.ui.kit.h
import javax.swing.JColorChooser
import androidx.compose.foundation.Canvas
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.TextUnit
import kotlin.math.abs
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.toComposeImageBitmap
import org.jetbrains.skia.Image as SkiaImage
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.runtime.MutableState
import kotlin.Pair
import kotlin.Triple
import androidx.compose.runtime.snapshots.SnapshotStateList
import az.noqta.desktop.ui.kit.Toast
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.foundation.layout.BoxWithConstraintsScope

/**
 * Owns all screen state and hands it down to the page content, the save logic and the campaign
 * dialog. Nothing here is kept across leaving the screen: every holder comes from remember, so it
 * is rebuilt when the composable enters composition again.
 */
@Composable
fun LoyaltyScreen(ctx: Ctx) {
    // Coroutine scope tied to this composable; the save and send requests run in it, so they are
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Stays Loading until the first card load; becomes Failed only when no card was ever loaded.
    val state = remember { mutableStateOf<Loadable<MktPanelInfo>>(Loadable.Loading) }
    // Menu items as (id, display text); the text may carry a " — branch" suffix that rewardTitle
    // strips again.
    val rewards = remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    // Reward categories as (id, name, isSubcategory), listed in display order with each top
    // category followed by its children.
    val rewardCats = remember { mutableStateOf<List<Triple<Int, String, Boolean>>>(emptyList()) }
    // True while the user edits; a reload then leaves the form values alone instead of overwriting
    // them.
    val editing = remember { mutableStateOf(false) }
    // Reload counter: the load effect is keyed on it, so any increment fetches everything again.
    val tick = remember { mutableStateOf(0) }

    // form state
    val title = remember { mutableStateOf("") }
    // A newly picked upload, or null when the card keeps its saved logo; fill resets it to null
    // after each load.
    val logo = remember { mutableStateOf<MktUpload?>(null) }
    val color = remember { mutableStateOf("#7CCDCB") }
    // "auto" is turned into "left" or "center" by resolveLogoLayout from the logo's aspect ratio.
    val logoLayout = remember { mutableStateOf("auto") }
    // WalletPreview reads "main" (first programme in the header) and "name" (sample holder name);
    // other values show no header field.
    val logoRight = remember { mutableStateOf("main") }
    val logoWhite = remember { mutableStateOf(false) } // white logo variant
    // Logo decoded and prepared for drawing, filled by the effect below; null while nothing is
    // available.
    val prepLogo = remember { mutableStateOf<PreparedLogo?>(null) }
    // At least one card type is expected; fill and this default both fall back to "discount".
    val types = remember { mutableStateOf(setOf("discount")) }
    val previewMode = remember { mutableStateOf("apple") }
    val discount = remember { mutableStateOf("") }
    val bonusRate = remember { mutableStateOf("") }
    val bonusReward = remember { mutableStateOf("") }
    val ptsValue = remember { mutableStateOf("1") }
    val ptsMax = remember { mutableStateOf("50") }
    // Level rows are edited in place; fill always leaves exactly four rows in this list.
    val levels = remember { mutableStateListOf<LevelRow>() }
    val expiry = remember { mutableStateOf("12") }
    val stampCount = remember { mutableStateOf("") }
    val stampReward = remember { mutableStateOf("") }
    val stampStyle = remember { mutableStateOf("text") }
    val stampColor = remember { mutableStateOf("") }
    val cbPct = remember { mutableStateOf("") }
    // True while a save request is in flight.
    val saving = remember { mutableStateOf(false) }
    // Validation or server error shown in the form; cleared by fill and at the start of a save.
    val formError = remember { mutableStateOf<String?>(null) }

    // campaign state
    val message = remember { mutableStateOf("") }
    // True while the campaign message is being posted.
    val sending = remember { mutableStateOf(false) }
    // Controls whether the send confirmation dialog is shown.
    val confirmSend = remember { mutableStateOf(false) }

    // Restarts, and cancels any earlier run, whenever tick changes. The steps run in order:
    // rewards, then categories, then the card. So the pickers are usually filled before the form
    // is.
    LaunchedEffect(tick.value) {
        // Field pickers (reward list + categories), loaded independently of the card.
        val rew = Api.get("panel/menu-list-all")
        // On a failed request the previous rewards list is kept rather than cleared.
        if (rew is ApiResult.Ok) {
            rewards.value = rew.result.objs().map {
                // Example: an item with id 12, name "Latte" and branch "Centre" becomes (12,
                // "Latte — Centre"); without a branch it stays (12, "Latte").
                it.i("id") to (Mkt.pickName(it, "title") + (it.sn("branch_title")?.let { b -> " — $b" } ?: ""))
            }
        }
        // Categories are handled the same way: a failed or non-Ok result leaves the old list in
        // place.
        val res = Api.get("panel/category-list")
        (res as? ApiResult.Ok)?.result?.objs()?.let { all ->
            val tops = all.filter { it.i("parent_id") == 0 }
            // Example: top 3 with children 7 and 8 yields (3, name, false), (7, name, true), (8,
            // name, true).
            rewardCats.value = tops.flatMap { t ->
                listOf(Triple(t.i("id"), Mkt.pickName(t, "name"), false)) +
                    all.filter { it.i("parent_id") == t.i("id") }
                        .map { Triple(it.i("id"), Mkt.pickName(it, "name"), true) }
            }
        }
        // A null result means the card could not be loaded.
        when (val i = MktPanelInfo.load(true)) {
            null -> {
                // After one successful load a later failure keeps showing the old data instead of
                // an error page.
                if (state.value.loaded == null) state.value = Loadable.Failed(tr("error_generic"))
            }
            else -> {
                // Refill on the first load, or when the user is not editing, so a reload never
                // discards unsaved edits.
                if (state.value.loaded == null || !editing.value) {
                    fill(levels, title, logo, color, logoLayout, logoRight, logoWhite, types, discount, bonusRate, bonusReward, ptsValue, ptsMax, expiry, stampCount, formError, stampReward, stampStyle, stampColor, cbPct, i)
                }
                // The loaded card is published even when the form was not refilled, so summaries
                // reflect the server state.
                state.value = Loadable.Loaded(i)
            }
        }
    }
    // Decode the logo source and prepare it off the main thread; re-runs when the
    // upload or the saved logo changes.
    val loaded = state.value.loaded
    // Saved logo path of the loaded card; together with the upload it keys the logo effect.
    val logoSrc = loaded?.logo ?: ""
    val upload = logo.value
    // A picked upload's preview wins over the saved logo; only when no upload exists is the saved
    // image downloaded and decoded.
    LaunchedEffect(upload, logoSrc) {
        // selected upload's preview, else the saved logo fetched from the server.
        val src = logo.value?.preview
            ?: RemoteImages.url(logoSrc)?.let { u -> RemoteImages.bytes(u, false)?.let { RemoteImages.decode(it, 1000) } }
        // With no image source, the prepared logo is cleared, so the preview shows no logo.
        prepLogo.value = if (src == null) null
        else withContext(Dispatchers.Default, LoyaltyScreenLoyaltyScreenClosure2x1x1x1(src))
    }

    // Reward picker options: placeholder, then category entries (when there are
    // categories), then the menu items ("c"+catId per category, else the menu item id).
    val levelOpts = remember(rewards.value, rewardCats.value) {
        // Keys starting with "#" are group headers, "" is the placeholder, "c<id>" a category and
        // a bare number a menu item; fill and rewardTitle use the same encoding.
        buildList {
            // The empty key always comes first, so an unset stamp reward ("") matches the
            // placeholder.
            add("" to wt("loyalty_stamp_reward_select_placeholder"))
            val cats = rewardCats.value
            // Category headers appear only when categories exist; otherwise the list is the
            // placeholder plus the plain items.
            if (cats.isNotEmpty()) {
                add("#cats" to wt("loyalty_reward_group_cats"))
                // Example: (3, "Coffee", false) gives key "c3" with "  Coffee · " plus the
                // loyalty_reward_any text; a subcategory gets the "    — " prefix instead.
                cats.forEach { (id, n, sub) -> add("c$id" to "${if (sub) "    — " else "  "}$n · ${wt("loyalty_reward_any")}") }
                add("#items" to wt("loyalty_reward_group_items"))
            }
            // Items are indented by two spaces only when they sit under the items header.
            rewards.value.forEach { (id, t) -> add("$id" to "${if (cats.isNotEmpty()) "  " else ""}$t") }
        }
    }
    // White variant of the prepared logo, filled by the effect below while the white-logo option
    // is on.
    val whiteLogo = remember { mutableStateOf<PreparedLogo?>(null) }

    // White variant of the prepared logo, only while the white-logo option is on.
    LaunchedEffect(prepLogo.value, logoWhite.value) {
        // Read once so the null check and the background work use the same logo.
        val l = prepLogo.value
        // Turning the option off, or losing the logo, clears the white variant.
        whiteLogo.value = if (logoWhite.value && l != null)
            withContext(Dispatchers.Default, LoyaltyScreenLoyaltyScreenClosure3x1x1(l))
        else null
    }

    // Page heading and subheading wrap the loading state and the editor content.
    DPage(wt("nav_mkt_loyalty"), wt("loyalty_heading")) {
        // Shows loading, error or content from state. The retry action only increments tick, which
        // restarts the load effect.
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

    // The confirmation dialog exists only while confirmSend is true.
    if (confirmSend.value) {
        DConfirm(
            wt("loyalty_campaign_heading"), wt("loyalty_campaign_confirm"),
            wt("loyalty_campaign_send_btn"),
            onDismiss = { confirmSend.value = false },
            onConfirm = {
                scope.launch {
                    // Set before the request so the page can show the send in progress.
                    sending.value = true
                    // On success the dialog closes and the message is cleared. On any other result
                    // both stay, so the user can confirm again.
                    when (Api.post("panel/notification-create", mapOf("message" to message.value))) {
                        is ApiResult.Ok -> {
                            confirmSend.value = false
                            message.value = ""
                        }
                        else -> Unit
                    }
                    // Reset after every outcome, success or not.
                    sending.value = false
                }
            },
        )
    }
}

/**
 * Small horizontal card preview: logo at the left, title filling the rest, on the card colour.
 */
@Composable
internal fun CardPreview(
    color: Color,
    logo: ImageBitmap?,
    logoPath: String,
    title: String,
    modifier: Modifier,
) {
    // Text colour depends on whether the background counts as light, so it stays readable.
    val light = Mkt.isLight(color)
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(color)
            .border(1.dp, NQ.border, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Logo area is at most 70×44 dp; ContentScale.Fit keeps the image's proportions inside it.
        val logoModifier = Modifier
            .widthIn(max = 70.dp)
            .heightIn(max = 44.dp)
            .size(width = 70.dp, height = 44.dp)
        // A prepared bitmap wins over the remote path; with neither, no logo slot is drawn and the
        // title starts at the edge.
        when {
            logo != null -> Image(
                bitmap = logo, contentDescription = null, modifier = logoModifier,
                contentScale = ContentScale.Fit,
            )
            logoPath.isNotBlank() -> MktRemoteImage(logoPath, logoModifier)
        }
        // Dimmed text when only the logo-only placeholder label is shown.
        val nameColor = if (light) {
            // On light cards the text is black, 40% opaque for the placeholder label and 85% for a
            // real title.
            Color.Black.copy(alpha = if (title.isEmpty()) 0.4f else 0.85f)
        } else {
            // On dark cards the text is white, 55% opaque for the placeholder label and fully
            // opaque for a title.
            Color.White.copy(alpha = if (title.isEmpty()) 0.55f else 1f)
        }
        // The weight makes the title take the space left after the logo; long titles are cut after
        // two lines.
        Text(
            text = title.ifEmpty { wt("loyalty_logo_only_label") },
            style = inter(14.sp, FontWeight.SemiBold, nameColor),
            maxLines = 2, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}

// ─── shared small components ───────────────────────────────────────────────


/**
 * Colour input: a clickable swatch that opens the OS colour picker (Swing [JColorChooser]), backed by a
 * manual hex text field for precise values, plus a row of quick swatches. Picked colours are reported as
 * `#RRGGBB` via [onChange].
 */
@Composable
internal fun ColorField(label: String, hex: String, onChange: (String) -> Unit) {
    // The local text is recreated whenever hex changes from outside, so picks made with the
    // swatches or the picker show up in the field.
    val text = remember(hex) { mutableStateOf(hex) }
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // An empty label hides the caption row entirely.
        if (label.isNotEmpty()) MktLabel(label)
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Square swatch of the current colour; clicking it opens the modal Swing chooser.
            Box(
                Modifier.size(h).clip(RoundedCornerShape(8.dp)).background(Mkt.color(hex))
                    .border(1.dp, NQ.border, RoundedCornerShape(8.dp))
                    .clickable {
                        // The chooser starts from the current colour converted to AWT RGB; alpha
                        // is not carried over.
                        val start = Mkt.color(hex)
                        val picked = java.awt.Color(start.red, start.green, start.blue)
                        // showDialog returns null when the user cancels, so nothing changes then.
                        // A picked colour is reported in uppercase #RRGGBB form.
                        JColorChooser.showDialog(null, label, picked)?.let { c ->
                            onChange("#%02X%02X%02X".format(c.red, c.green, c.blue))
                        }
                    }.pointerHoverIcon(PointerIcon.Hand)
            )
            // Typed text is upper-cased and kept locally; only a complete value is passed on.
            DInput(text.value, { v ->
                text.value = v.uppercase()
                // Example: "#7ccdcb" becomes "#7CCDCB" and is reported, while "#7CC" or "7CCDCB"
                // stays local only.
                Regex("^#[0-9A-F]{6}\$").matches(text.value).let { ok -> if (ok) onChange(text.value) }
            }, Modifier.width(110.dp), placeholder = "#7CCDCB")
        }
        // Quick swatches — one click sets that colour.
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Clicking a swatch reports its hex unchanged, in the uppercase form stored in
            // swatches.
            swatches.forEach { sw ->
                val selected = sw.equals(hex, ignoreCase = true)
                Box(
                    Modifier.size(20.dp).clip(CircleShape).background(Mkt.color(sw))
                        .border(if (selected) 2.dp else 1.dp, if (selected) NQ.tealDark else NQ.border, CircleShape)
                        .clickable { onChange(sw) }.pointerHoverIcon(PointerIcon.Hand)
                )
            }
        }
    }
}

// Colour swatch palette — brand tones first, then neutrals, surfaces and feedback colours. A single
// click sets the field to that hex (see [ColorField]).
internal val swatches = listOf(
    "#3FC6C0", "#1B5E5B", "#0E9584", "#237A5A", "#E8A33C", "#C9A0DE",
    "#111827", "#6B7280", "#F6F8FA", "#FFFFFF",
    "#D64545", "#0D9488", "#E67E22", "#7C3AED", "#1D4ED8", "#BE185D",
)

// Picks dark or white text for a background, by its YIQ brightness.
internal fun passText(c: Color): Color {
    // Colour channels are floats in 0..1, so each is scaled to 0..255 before weighting.
    val r = c.red * 255 * 299
    val g = c.green * 255 * 587
    val b = c.blue * 255 * 114
    // Example: white gives 255, so dark text; #1B5E5B gives (27·299 + 94·587 + 91·114)/1000 ≈
    // 73.6, so white text.
    val yiq = (r + g + b) / 1000
    // 150 is the brightness cut-off: at or above it the text is near-black, below it white.
    return if (yiq >= 150f) Color(0xFF1A1A1A) else Color.White
}

/**
 * The QR is decorative. It looks like a QR code, with finder patterns,
 * but encodes nothing: a module grid whose three finder patterns sit
 * where a real code's do.
 */
@Composable
internal fun PassQr() {
    // The 8 dp padding comes after the white background, so the grid draws inside an 88 dp area
    // with a white margin around it.
    Canvas(
        modifier = Modifier
            .size(104.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(Color.White)
            .padding(8.dp),
    ) { drawPassQrEmulation() }
}

/**
 * Draws a 25×25 module grid scaled to the canvas width; a square canvas is assumed, since only the
 * width sets the module size.
 */
internal fun DrawScope.drawPassQrEmulation() {
    val ink = Color.Black
    val n = size.width
    // Module size in pixels: one twenty-fifth of the width.
    val mod = n / 25f
    // Each finder pattern spans 7×7 modules.
    val eye = 7

    // The three finder patterns: 7×7 rings of concentric squares.
    fun finder(cx: Int, cy: Int) {
        for (dy in 0 until eye) {
            for (dx in 0 until eye) {
                // The ring is the Chebyshev distance from the centre cell (3,3): 0 is the core, 3
                // the outer border.
                val ring = maxOf(abs(dx - 3), abs(dy - 3))
                // Example: (dx 1, dy 3) has ring 2 and stays white; (0, 5) has ring 3 and is
                // inked. So the result is a border, a gap and a 3×3 core.
                if (ring == 2) continue // the white gap
                drawRect(
                    color = ink,
                    topLeft = Offset((cx + dx) * mod, (cy + dy) * mod),
                    size = Size(mod, mod),
                )
            }
        }
    }
    // The finders sit at (0,0), (18,0) and (0,18); 18 + 7 = 25, so they touch the right and bottom
    // edges.
    finder(0, 0)
    finder(18, 0)
    finder(0, 18)

    // Scatter a deterministic pattern across the data area so the gaps
    // read as modules. It never overlaps a finder.
    var seed = 0x2F5A17E3
    // A linear congruential step in Int arithmetic that wraps on overflow; the seed restarts on
    // every draw, so the pattern is the same each time.
    fun rnd(): Double {
        seed = seed * 1664525 + 1013904223
        // The mask reads the 32-bit state as unsigned, so dividing by 2^32 gives a value in [0,
        // 1).
        return (seed.toLong() and 0xFFFFFFFFL).toDouble() / 4294967296.0
    }
    for (y in 0 until 25) {
        for (x in 0 until 25) {
            // Skips cells inside the three 7×7 finder blocks; x > 17 covers columns 18 to 24.
            val onFinder = (x < eye && y < eye) ||
                (x > 17 && y < eye) ||
                (x < eye && y > 17)
            if (onFinder) continue
            // About 55% of the remaining cells are inked.
            if (rnd() < 0.55) {
                drawRect(
                    color = ink,
                    topLeft = Offset(x * mod, y * mod),
                    size = Size(mod, mod),
                )
            }
        }
    }
}

/**
 * A label over a value. Google mode keeps the label's case at 11.5 sp with no letter spacing; the
 * other mode upper-cases it at 10 sp with 0.6 sp spacing.
 */
@Composable
internal fun PassField(
    label: String,
    value: String,
    fg: Color,
    google: Boolean,
    valueSize: TextUnit,
    modifier: Modifier = Modifier,
    light: Boolean = false,
    end: Boolean = false,
) {
    // end right-aligns both lines, for the header field on the right.
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = if (end) Alignment.End else Alignment.Start,
    ) {
        // The label is drawn at 80% of the foreground colour's opacity, so it reads quieter than
        // the value.
        Text(
            text = if (google) label else label.uppercase(),
            maxLines = 1,
            style = inter(if (google) 11.5.sp else 10.sp, color = fg.copy(alpha = 0.8f))
                .copy(letterSpacing = if (google) 0.sp else 0.6.sp),
        )
        // light switches the value from SemiBold to Normal weight; long values are cut with an
        // ellipsis on one line.
        Text(
            text = value,
            style = inter(valueSize, weight = if (light) FontWeight.Normal else FontWeight.SemiBold, color = fg),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/** Resolve any layout other than "left" or "center" to one of them. */
fun resolveLogoLayout(layout: String, logo: PreparedLogo?): String = when (layout) {
    "left", "center" -> layout
    else -> if (logo != null && logo.ratio >= 1.6f) "center" else "left"
}

// A bordered, clickable option row with a small drawn marker and a label.
@Composable
internal fun LayoutOption(kind: String, label: String, on: Boolean, onClick: () -> Unit) {
    // The selected state tints both the background and the border with the teal colour.
    Row(
        Modifier.clip(RoundedCornerShape(10.dp))
            .background(if (on) NQ.tealDark.copy(alpha = 0.12f) else Color.Transparent)
            .border(1.dp, if (on) NQ.tealDark else NQ.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The marker uses the same tint as the border.
        val tint = if (on) NQ.tealDark else NQ.gray
        // Canvas coordinates below are raw pixels, not dp, so the marker's details do not scale
        // with screen density.
        Canvas(Modifier.size(30.dp, 24.dp)) {
            // Only the fallback circle uses this stroke; the other markers build their own.
            val sw = Stroke(1.6f)
            when (kind) {
                "calendar" -> {
                    // Calendar marker: an outlined box inset 4 px on both sides with its top at 7
                    // px, plus a header line at 10.5 px.
                    val stroke = 1.6f
                    drawRect(
                        tint,
                        topLeft = Offset(4f, 7f),
                        size = androidx.compose.ui.geometry.Size(size.width - 8f, size.height - 8f),
                        style = androidx.compose.ui.graphics.drawscope.Stroke(stroke)
                    )
                    drawLine(tint, Offset(4f, 10.5f), Offset(size.width - 4f, 10.5f), stroke)
                }
                "slider" -> {
                    // Slider marker: two tracks at y 9 and 15 px, with knobs at 30% and 70% of the
                    // inner width.
                    val ys = listOf(9f, 15f)
                    val hs = listOf(0.3f, 0.7f)
                    val stroke = 1.6f
                    // Loops over the two indices and reads each track's y and knob position from
                    // ys and hs.
                    for (row in listOf(9f, 15f).indices) {
                        val y = ys[row]
                        val k = hs[row]
                        drawLine(tint, Offset(4f, y), Offset(size.width - 4f, y), stroke)
                        // Example: at canvas width W the first knob sits at 4 + (W − 8) × 0.3 px
                        // from the left.
                        val cx = 4f + (size.width - 8f) * k
                        drawCircle(
                            tint, 2.3f, Offset(cx, y),
                            style = androidx.compose.ui.graphics.drawscope.Stroke(stroke)
                        )
                    }
                }
                else -> drawCircle(tint, size.minDimension / 2.5f, style = sw)
            }
        }
        // Label drawn in the fixed black text colour whether or not the option is selected.
        Text(label, style = inter(13.sp, color = NQ.black))
    }
}

/**
 * Process-wide cache of stamp icons keyed by style, shared by every screen that calls stampIcon.
 */
internal val stampIcons = mutableMapOf<String, ImageBitmap?>()

/**
 * Renders a sample wallet pass from the form values, in Google layout when google is true and
 * Apple layout otherwise. The counts, points, name and pass id are fixed samples.
 */
@Composable
fun WalletPreview(
    google: Boolean,
    color: String,
    logo: PreparedLogo?,
    layout: String,
    right: String,
    title: String,
    types: List<String>,
    pct: Int,
    stampCount: Int,
    bonusReward: String,
    stampReward: String,
    cbPct: String = "5",
    stampStyle: String = "text",
    stampColor: String = "",
    shownLogo: PreparedLogo? = logo,
    logoWhite: Boolean = false,
) {
    // Background from the hex string, with foreground text chosen by its YIQ brightness.
    val bg = Mkt.color(color)
    val fg = passText(bg)
    // Layout decisions use logo, while shown is the bitmap actually drawn (the white variant, for
    // example).
    val lay = resolveLogoLayout(layout, logo)
    // An explicit shownLogo wins; otherwise the original logo is drawn.
    val shown = shownLogo ?: logo
    // Falls back to "text" for unknown styles and to "cup" when the logo cannot serve as stamps.
    val style = resolveStampStyle(stampStyle, logo)
    // The stamp strip needs the stamp type, a non-text style and 2 to 18 stamps; example: 20
    // stamps or the text style shows no grid.
    val stampsOn = "stamp" in types && style != "text" && stampCount in 2..18
    // A custom stamp colour overrides the text colour; the fg argument is passed along to
    // Mkt.color with it.
    val stampTint = if (stampColor.isNotEmpty()) Mkt.color(stampColor, fg) else fg

    // One builder for the stamp strip in both layouts
    val stamps = @Composable { modifier: Modifier ->
        StampGrid(2.coerceAtMost(stampCount), stampCount, style, stampTint, logo, modifier)
    }

    // Programme rows in mount order: main field plus an optional secondary
    val progs = types.map { t ->
        when (t) {
            "bonus" -> "Your Points" to "120" to ("Redeem" to bonusReward)
            "cashback" -> "Cashback" to "12.40 ₼" to ("Earn" to "$cbPct% back")
            "discount" -> "Discount" to "$pct% OFF" to null
            else -> "Stamps" to "2 / $stampCount" to ("Reward" to stampReward)
        }
    }

    // Each programme maps to ((label, value), optional secondary field), in the order of types.
    // Any type other than bonus, cashback or discount is shown as stamps, and the stamp grid
    // always shows min(2, count) stamps filled.
    Column(
        Modifier.fillMaxWidth()
            .heightIn(min = 300.dp)
            .shadow(10.dp, RoundedCornerShape(14.dp))
            .clip(RoundedCornerShape(14.dp))
            .background(bg)
            .padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 16.dp),
    ) {
        // Google pass: a header bar, a thin rule, the programme fields, then the QR and, when
        // enabled, the stamps at the bottom.
        if (google) {
            // Top bar first - identity, then one quiet rule, then the programmes below
            Row(
                Modifier.heightIn(min = 34.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // wide only when a logo exists and the resolved layout is centred.
                val wide = shown != null && lay == "center"
                // A centred logo replaces the title in the header bar.
                if (shown != null && wide) {
                    // Centred logo takes the whole bar, no title
                    BoxWithConstraints(Modifier.weight(1f)) {
                        // Height is fixed at 40 dp and the width follows the ratio, capped at the
                        // bar width; example: ratio 3 gives 120 dp.
                        val w = minOf(maxWidth.value, 40f * shown.ratio)
                        Image(shown.bitmap, null, Modifier.size(width = w.dp, height = 40.dp), contentScale = ContentScale.Fit)
                    }
                } else {
                    // Otherwise the logo sits in a round 40 dp badge before the title.
                    if (shown != null) {
                        // The badge is white behind a normal logo; with the white-logo option it
                        // uses the card colour, so a white logo still shows.
                        Box(
                            Modifier.size(40.dp).clip(CircleShape)
                                .background(if (logoWhite) bg else Color.White).padding(5.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Image(shown.bitmap, null, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        }
                    }
                    // A blank title shows the "Your Brand" placeholder in Google mode.
                    Text(
                        title.ifEmpty { "Your Brand" }, Modifier.weight(1f), maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = inter(16.sp, FontWeight.SemiBold, fg),
                    )
                }
            }
            // Gap and a 1 px semi-transparent grey rule under the header.
            Spacer(Modifier.height(10.dp))
            Box(Modifier.fillMaxWidth().height(1.dp).background(Color(0x597F7F7F)))

            // Programmes as rows - what each guest holds, at a glance
            val main = progs.map { it.first }
            // First two programmes side by side, the third and fourth below
            main.take(2).let { pair ->
                if (pair.isNotEmpty()) Row(
                    Modifier.padding(top = 16.dp).fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The first two programmes share a row at half width each, values at 22 sp
                    // with normal weight.
                    pair.forEach { (l, v) -> PassField(l, v, fg, google = true, modifier = Modifier.weight(1f), valueSize = 22.sp, light = true) }
                }
            }
            // Third programme on its own line at 15 sp.
            main.getOrNull(2)?.let { (l, v) -> PassField(l, v, fg, google = true, valueSize = 15.sp, modifier = Modifier.padding(top = 10.dp)) }
            // Fourth programme, also on its own line; any fifth type is not shown in Google mode.
            main.getOrNull(3)?.let { (l, v) -> PassField(l, v, fg, google = true, valueSize = 15.sp, modifier = Modifier.padding(top = 10.dp)) }
            // Sample holder name field
            if (right == "name") PassField("Name", "Leyla", fg, google = true, valueSize = 15.sp, modifier = Modifier.padding(top = 10.dp))
        } else {
            // Working copy, so removing the header programme leaves progs untouched.
            val pre = progs.toMutableList()
            // A strip band shows for stamps or for a centred logo
            val strip = stampsOn || (lay == "center" && logo != null)
            // Field segments for the grid below the header
            val segs = mutableListOf<List<Pair<String, String>>>()
            // Field shown at the right of the header, if any.
            var hero: Pair<String, String>? = null
            // With "main", the first programme moves into the header and its secondary field
            // becomes the first grid segment.
            if (right == "main" && pre.isNotEmpty()) {
                // removeAt takes the first programme out, so the hero and the big value below
                // never repeat it.
                val m = pre.removeAt(0)
                hero = m.first
                segs.add(listOfNotNull(m.second))
            } else if (right == "name") {
                // With "name", the header shows the sample holder name and all programmes stay
                // below.
                hero = "Name" to "Leyla"
            }
            // Top bar: logo, title, and the header field on the right
            Row(
                Modifier.heightIn(min = 34.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The logo sits in the header when the layout is left, or when stamps take the
                // strip that a centred logo would use.
                if (shown != null && (lay == "left" || stampsOn)) {
                    // Height 46 dp, width by ratio capped at 146 dp; example: ratio 2 gives 92 dp,
                    // ratio 4 gives 146 dp.
                    val w = minOf(146f, 46f * shown.ratio)
                    Image(
                        shown.bitmap, null, Modifier.size(width = w.dp, height = 46.dp),
                        alignment = Alignment.CenterStart, contentScale = ContentScale.Fit,
                    )
                }
                // The weighted box keeps the title seat even when the title is blank, so the hero
                // stays at the right.
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // Blank title leaves the seat empty
                    if (title.isNotEmpty())
                        Text(title, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            style = inter(16.sp, FontWeight.SemiBold, fg))
                }
                // The header field is right-aligned and capped at 150 dp wide.
                hero?.let { (l, v) -> PassField(l, v, fg, google = false, modifier = Modifier.widthIn(max = 150.dp), valueSize = 17.sp, end = true) }
            }
            // The strip band is shown for stamps or a centred logo.
            if (strip) {
                // Strip band holding either the stamps or the centred logo
                BoxWithConstraints(
                    Modifier.padding(top = 12.dp, bottom = 4.dp).fillMaxWidth().height(104.dp).padding(start = 8.dp, end = 8.dp, top = 10.dp),
                    contentAlignment = Alignment.TopCenter,
                ) {
                    // Without stamps the strip exists only because a logo is present and centred,
                    // so shown is non-null here.
                    if (stampsOn) stamps(Modifier.fillMaxSize()) else {
                        // Height capped at 84 and bounded by the available width
                        val h = minOf(84f, maxWidth.value / shown!!.ratio)
                        // The width is derived back from the clamped height, so the logo keeps its
                        // aspect ratio.
                        Image(shown.bitmap, null, Modifier.size(width = (h * shown.ratio).dp, height = h.dp), contentScale = ContentScale.Fit)
                    }
                }
                // With a strip there is no big value; every remaining programme goes to the grid
                // with both of its fields.
                segs += pre.map { listOfNotNull(it.first, it.second) }
            } else {
                // The first programme becomes the big value; its secondary joins the grid
                pre.firstOrNull()?.let { (big, secondary) ->
                    PassField(big.first, big.second, fg, google = false, valueSize = 32.sp, modifier = Modifier.padding(top = 18.dp, bottom = 14.dp), light = true)
                    // The first remaining programme is shown large (32 sp), and only its secondary
                    // field joins the grid.
                    segs.add(listOfNotNull(secondary))
                }
                // The other programmes join the grid with both of their fields.
                segs += pre.drop(1).map { listOfNotNull(it.first, it.second) }
            }
            // Two-column field grid: the first segment, then the rest packed into up to four fields
            var two = segs.filter { it.isNotEmpty() }
            // Example: segments [[A], [B, C], [D, E], [F]] become [[A], [B, C, D, E]]; F is
            // dropped.
            if (two.size > 2) two = listOf(two[0], two.drop(1).flatten().take(4))
            // The grid gets no top padding without a strip, since the big value already adds
            // bottom padding.
            Column(
                Modifier.padding(top = if (strip) 6.dp else 0.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each segment forms its own block of rows, 12 dp apart from the next.
                two.forEach { pair ->
                    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                        // Fields are laid out two per row; an odd last field takes the whole row.
                        pair.chunked(2).forEach { row ->
                            Row(
                                Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(14.dp),
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Equal weights split each row evenly between its fields.
                                row.forEach { (l, v) -> PassField(l, v, fg, google = false, valueSize = 15.sp, modifier = Modifier.weight(1f)) }
                            }
                        }
                    }
                }
            }
        }
        // Within the pass's 300 dp minimum height, this spacer pushes the QR block to the bottom.
        Spacer(Modifier.weight(1f))
        // QR block, centred, with a sample pass id under the code.
        Column(
            Modifier.fillMaxWidth().padding(top = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Same decorative QR in both modes.
            PassQr()
            // Sample pass id under the code
            Text(
                "A1B2C3D4E5F6",
                style = inter(10.sp, color = fg.copy(alpha = .75f)).copy(letterSpacing = .5.sp),
            )
        }
        // Google: the stamp strip sits at the bottom of the pass
        if (google && stampsOn) stamps(Modifier.padding(top = 14.dp).fillMaxWidth().height(96.dp))
    }
}

// Unknown styles fall back to text; the logo style needs a logo with a ratio between 0.5 and 2, else cups
fun resolveStampStyle(style: String, logo: PreparedLogo?): String =
    if (style !in MktPanelInfo.STAMP_STYLES) "text"
    else if (style == "logo" && (logo == null || logo.ratio < 0.5f || logo.ratio > 2f)) "cup"
    else style

// Bundled stamp icon, cached per style; null when missing or unreadable
fun stampIcon(style: String): ImageBitmap? = stampIcons.getOrPut(style) {
    // Any failure while reading or decoding becomes null, and a missing resource yields null
    // through the safe call.
    runCatching {
        // Icons load from the classpath as /loyalty-stamps/<style>.png. getOrPut treats a stored
        // null like an absent key, so a missing icon is looked up again on each call.
        PreparedLogo::class.java.getResourceAsStream("/loyalty-stamps/$style.png")
            ?.use { SkiaImage.makeFromEncoded(it.readBytes()).toComposeImageBitmap() }
    }.getOrNull()
}

// Grid of loyalty stamps in up to three rows; stamps past `filled` are drawn faded.
// The "logo" style draws the prepared logo on a white circle, other styles use their stamp icon.
@Composable
fun StampGrid(filled: Int, total: Int, style: String, tint: Color, logo: PreparedLogo?, modifier: Modifier) {
    // Example: up to 6 stamps use 1 row, 7 to 12 use 2, and more use 3.
    val rows = if (total <= 6) 1 else if (total <= 12) 2 else 3
    // Columns are rounded up: 10 stamps give 2 rows of 5, and 14 give 3 rows of 5 with 4 in the
    // last.
    val cols = (total + rows - 1) / rows
    // The logo style draws the logo itself, so no bundled icon is loaded for it.
    val icon = if (style == "logo") null else stampIcon(style)

    // The slot size comes from the size this box receives.
    BoxWithConstraints(modifier = modifier, contentAlignment = Alignment.Center) {
        // Square slot size that fits every column across and every row down.
        val slot = minOf(maxWidth / cols, maxHeight / rows)
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // i counts stamps across all rows, so filled and total apply to the grid as a whole.
            var i = 0
            for (r in 0 until rows) {
                Row {
                    var c = 0
                    // The last row stops at total, so it can be shorter than the others.
                    while (c < cols && i < total) {
                        // Stamps with index below filled are drawn at full strength; the rest are
                        // faded.
                        val done = i < filled
                        Box(modifier = Modifier.size(slot), contentAlignment = Alignment.Center) {
                            when {
                                // The logo stamp is a white disc at 80% of the slot, faded to 30%
                                // when not yet earned.
                                style == "logo" && logo != null -> Box(
                                    modifier = Modifier
                                        .size(slot * 0.8f)
                                        .alpha(if (done) 1f else 0.3f)
                                        .clip(CircleShape)
                                        .background(Color.White),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // SrcIn tinting keeps only the logo's shape and paints it
                                    // near-black, whatever its original colours.
                                    Image(
                                        bitmap = logo.bitmap,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(0.66f),
                                        contentScale = ContentScale.Fit,
                                        colorFilter = ColorFilter.tint(Color(0xFF111111), BlendMode.SrcIn),
                                    )
                                }
                                // Icon stamps use the tint colour, faded to 25% when not yet
                                // earned.
                                icon != null -> Image(
                                    bitmap = icon,
                                    contentDescription = null,
                                    modifier = Modifier.size(slot * 0.8f).alpha(if (done) 1f else 0.25f),
                                    contentScale = ContentScale.Fit,
                                    colorFilter = ColorFilter.tint(tint, BlendMode.SrcIn),
                                )
                            }
                        }
                        // Both counters advance together; c restarts at each row, i does not.
                        c++; i++
                    }
                }
            }
        }
    }
}

// Read and write helpers that give access to the screen's remembered state
// holders, so the screen code can read and update each value in one place.

internal fun readLoadable(state: MutableState<Loadable<MktPanelInfo>>): Loadable<MktPanelInfo> =
    state.value

/**
 * Each write helper only sets .value, so Compose sees the change and recomposes readers of that
 * holder.
 */
internal fun writeLoadable(state: MutableState<Loadable<MktPanelInfo>>, value: Loadable<MktPanelInfo>) {
    state.value = value
}

/**
 * Reads of these holders inside a composable subscribe it to later changes.
 */
internal fun readRewards(rewards: MutableState<List<Pair<Int, String>>>): List<Pair<Int, String>> =
    rewards.value

internal fun writeRewards(rewards: MutableState<List<Pair<Int, String>>>, value: List<Pair<Int, String>>) {
    rewards.value = value
}

internal fun readRewardCats(rewardCats: MutableState<List<Triple<Int, String, Boolean>>>): List<Triple<Int, String, Boolean>> =
    rewardCats.value

internal fun writeRewardCats(rewardCats: MutableState<List<Triple<Int, String, Boolean>>>, value: List<Triple<Int, String, Boolean>>) {
    rewardCats.value = value
}

internal fun readEditing(editing: MutableState<Boolean>): Boolean =
    editing.value

internal fun writeEditing(editing: MutableState<Boolean>, value: Boolean) {
    editing.value = value
}

internal fun readTick(tick: MutableState<Int>): Int =
    tick.value

internal fun writeTick(tick: MutableState<Int>, value: Int) {
    // Writing tick from save is what triggers a full reload in LoyaltyScreen.
    tick.value = value
}

internal fun readTitle(title: MutableState<String>): String =
    title.value

internal fun writeTitle(title: MutableState<String>, value: String) {
    title.value = value
}

internal fun readLogo(logo: MutableState<MktUpload?>): MktUpload? =
    logo.value

internal fun writeLogo(logo: MutableState<MktUpload?>, value: MktUpload?) {
    // Writing null here means the card keeps its saved logo instead of a new upload.
    logo.value = value
}

internal fun readColor(color: MutableState<String>): String =
    color.value

internal fun writeColor(color: MutableState<String>, value: String) {
    color.value = value
}

internal fun readLogoLayout(logoLayout: MutableState<String>): String =
    logoLayout.value

internal fun writeLogoLayout(logoLayout: MutableState<String>, value: String) {
    logoLayout.value = value
}

internal fun readLogoRight(logoRight: MutableState<String>): String =
    logoRight.value

internal fun writeLogoRight(logoRight: MutableState<String>, value: String) {
    logoRight.value = value
}

internal fun readLogoWhite(logoWhite: MutableState<Boolean>): Boolean =
    logoWhite.value

internal fun writeLogoWhite(logoWhite: MutableState<Boolean>, value: Boolean) {
    logoWhite.value = value
}

internal fun readPrepLogo(prepLogo: MutableState<PreparedLogo?>): PreparedLogo? =
    prepLogo.value

internal fun writePrepLogo(prepLogo: MutableState<PreparedLogo?>, value: PreparedLogo?) {
    prepLogo.value = value
}

internal fun readTypes(types: MutableState<Set<String>>): Set<String> =
    types.value

internal fun writeTypes(types: MutableState<Set<String>>, value: Set<String>) {
    // The set replaces the old one whole; a change only registers if a new set is written.
    types.value = value
}

internal fun readPreviewMode(previewMode: MutableState<String>): String =
    previewMode.value

internal fun writePreviewMode(previewMode: MutableState<String>, value: String) {
    previewMode.value = value
}

internal fun readDiscount(discount: MutableState<String>): String =
    discount.value

internal fun writeDiscount(discount: MutableState<String>, value: String) {
    discount.value = value
}

internal fun readBonusRate(bonusRate: MutableState<String>): String =
    bonusRate.value

internal fun writeBonusRate(bonusRate: MutableState<String>, value: String) {
    bonusRate.value = value
}

internal fun readBonusReward(bonusReward: MutableState<String>): String =
    bonusReward.value

internal fun writeBonusReward(bonusReward: MutableState<String>, value: String) {
    bonusReward.value = value
}

internal fun readPtsValue(ptsValue: MutableState<String>): String =
    ptsValue.value

internal fun writePtsValue(ptsValue: MutableState<String>, value: String) {
    ptsValue.value = value
}

internal fun readPtsMax(ptsMax: MutableState<String>): String =
    ptsMax.value

internal fun writePtsMax(ptsMax: MutableState<String>, value: String) {
    ptsMax.value = value
}

internal fun readExpiry(expiry: MutableState<String>): String =
    expiry.value

internal fun writeExpiry(expiry: MutableState<String>, value: String) {
    expiry.value = value
}

internal fun readStampCount(stampCount: MutableState<String>): String =
    stampCount.value

internal fun writeStampCount(stampCount: MutableState<String>, value: String) {
    // Stamp count is held as text; WalletPreview and save receive it in their own forms.
    stampCount.value = value
}

internal fun readStampReward(stampReward: MutableState<String>): String =
    stampReward.value

internal fun writeStampReward(stampReward: MutableState<String>, value: String) {
    // Holds "", "c<id>" or a plain item id, matching the reward picker keys.
    stampReward.value = value
}

internal fun readStampStyle(stampStyle: MutableState<String>): String =
    stampStyle.value

internal fun writeStampStyle(stampStyle: MutableState<String>, value: String) {
    stampStyle.value = value
}

internal fun readStampColor(stampColor: MutableState<String>): String =
    stampColor.value

internal fun writeStampColor(stampColor: MutableState<String>, value: String) {
    stampColor.value = value
}

internal fun readCbPct(cbPct: MutableState<String>): String =
    cbPct.value

internal fun writeCbPct(cbPct: MutableState<String>, value: String) {
    cbPct.value = value
}

internal fun readSaving(saving: MutableState<Boolean>): Boolean =
    saving.value

internal fun writeSaving(saving: MutableState<Boolean>, value: Boolean) {
    saving.value = value
}

internal fun readFormError(formError: MutableState<String?>): String? =
    formError.value

internal fun writeFormError(formError: MutableState<String?>, value: String?) {
    formError.value = value
}

internal fun readMessage(message: MutableState<String?>): String? =
    message.value

internal fun writeMessage(message: MutableState<String?>, value: String?) {
    message.value = value
}

internal fun readSending(sending: MutableState<Boolean>): Boolean =
    sending.value

internal fun writeSending(sending: MutableState<Boolean>, value: Boolean) {
    sending.value = value
}

internal fun readConfirmSend(confirmSend: MutableState<Boolean>): Boolean =
    confirmSend.value

internal fun writeConfirmSend(confirmSend: MutableState<Boolean>, value: Boolean) {
    confirmSend.value = value
}

internal fun readWhiteLogo(whiteLogo: MutableState<PreparedLogo?>): PreparedLogo? =
    whiteLogo.value

internal fun writeWhiteLogo(whiteLogo: MutableState<PreparedLogo?>, value: PreparedLogo) {
    // Setting the white variant is the only write path the preview effect uses besides clearing.
    whiteLogo.value = value
}

/**
 * Copies a loaded card into the form holders in one pass. The upload is cleared, so the saved logo
 * shows again, and any form error is removed.
 */
internal fun fill(
    levels: SnapshotStateList<LevelRow>,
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
    card: MktPanelInfo,
) {
    writeTitle(title, card.title)
    writeLogo(logo, null)
    writeColor(color, card.color)
    writeLogoLayout(logoLayout, card.logoLayout)
    writeLogoRight(logoRight, card.logoRight)
    writeLogoWhite(logoWhite, card.logoWhite)
    // An empty type list falls back to discount, so the form always has one type selected.
    val picked = card.types.toSet()
    writeTypes(types, if (picked.isEmpty()) setOf("discount") else picked)
    writeDiscount(discount, card.discountPercent)
    writeBonusRate(bonusRate, card.bonusRate)
    writeBonusReward(bonusReward, card.bonusReward)
    // Empty numbers fall back to the defaults.
    writePtsValue(ptsValue, card.ptsValue.ifEmpty { "1" })
    // Points value and the maximum share fall back to "1" and "50" when stored empty.
    writePtsMax(ptsMax, card.ptsMax.ifEmpty { "50" })
    // Stored levels, or the defaults when none are stored, become editable rows.
    val levelRows = card.levels.ifEmpty { MktPanelInfo.DEFAULT_LEVELS }
        .map { (name, from, pct) -> LevelRow(name, from, pct) }
        .toMutableList()
    // Example: two stored levels get two blank rows added; six stored levels are cut to the first
    // four below.
    while (levelRows.size < 4) levelRows.add(LevelRow())
    // The list is cleared and refilled in place, because the screen and editor hold this same
    // instance.
    levels.clear()
    levels.addAll(levelRows.take(4))
    writeExpiry(expiry, card.expiry)
    writeStampCount(stampCount, card.stampCount)
    writeFormError(formError, null)
    writeStampReward(
        stampReward,
        when {
            // A category takes precedence over a menu item. Example: category 5 gives "c5", item
            // 12 gives "12", and neither gives the placeholder "".
            card.stampRewardCatId > 0 -> "c${card.stampRewardCatId}"
            card.stampRewardId > 0 -> "${card.stampRewardId}"
            else -> ""
        },
    )
    // Stamp style and colour are copied as stored; resolveStampStyle handles unknown styles when
    // the preview draws.
    writeStampStyle(stampStyle, card.stampStyle)
    writeStampColor(stampColor, card.stampColor)
    writeCbPct(cbPct, card.cbPct)
}

/** Sends every form field to `panel/loyalty-card-save`, together with the picked logo upload. */
internal fun save(
    levels: SnapshotStateList<LevelRow>,
    scope: CoroutineScope,
    types: MutableState<Set<String>>,
    formError: MutableState<String?>,
    saving: MutableState<Boolean>,
    title: MutableState<String>,
    color: MutableState<String>,
    logoLayout: MutableState<String>,
    logoRight: MutableState<String>,
    logoWhite: MutableState<Boolean>,
    cbPct: MutableState<String>,
    stampStyle: MutableState<String>,
    stampColor: MutableState<String>,
    discount: MutableState<String>,
    bonusRate: MutableState<String>,
    bonusReward: MutableState<String>,
    ptsValue: MutableState<String>,
    ptsMax: MutableState<String>,
    expiry: MutableState<String>,
    stampCount: MutableState<String>,
    stampReward: MutableState<String>,
    logo: MutableState<MktUpload?>,
    editing: MutableState<Boolean>,
    tick: MutableState<Int>,
) {
    // Types are sent in the order of CARD_TYPES, not selection order; values not in CARD_TYPES are
    // dropped.
    val chosen = MktPanelInfo.CARD_TYPES.filter { it in readTypes(types) }
    // With no valid type the save stops before any request, and saving stays false.
    if (chosen.isEmpty()) { writeFormError(formError, wt("loyalty_choose_type")); return }
    // The saving flag goes on and the old error is cleared before the fields are collected.
    writeSaving(saving, true); writeFormError(formError, null)
    // Decimal commas are sent as dots.
    val fields = buildList {
        // Each chosen type is sent as a repeated types[] field.
        chosen.forEach { add("types[]" to it) }
        add("title" to readTitle(title))
        add("background_color" to readColor(color))
        add("logo_layout" to readLogoLayout(logoLayout))
        add("logo_right" to readLogoRight(logoRight))
        // The boolean is sent as "1" or "0".
        add("logo_white" to if (readLogoWhite(logoWhite)) "1" else "0")
        // Example: "2,5" is sent as "2.5".
        add("cb_pct" to readCbPct(cbPct).replace(',', '.'))
        add("stamp_style" to readStampStyle(stampStyle))
        add("stamp_color" to readStampColor(stampColor))
        add("discount_percent" to readDiscount(discount))
        add("bonus_rate" to readBonusRate(bonusRate))
        add("bonus_reward" to readBonusReward(bonusReward))
        add("pts_value" to readPtsValue(ptsValue).replace(',', '.'))
        add("pts_max_pct" to readPtsMax(ptsMax).replace(',', '.'))
        // Names, thresholds and percentages go as three parallel arrays in the same row order, one
        // entry per level row.
        levels.forEach { add("lvl_name[]" to it.name) }
        // The first level's threshold is always sent as "0", whatever the row holds.
        levels.forEachIndexed { i, l ->
            add("lvl_from[]" to if (i == 0) "0" else l.from.replace(',', '.'))
        }
        levels.forEach { add("lvl_pct[]" to it.pct.replace(',', '.')) }
        add("pts_expiry_months" to readExpiry(expiry))
        add("stamp_count" to readStampCount(stampCount))
        add("stamp_reward_menu_id" to readStampReward(stampReward))
    }
    // The upload is read before launching, so the request uses the logo picked at the time of the
    // click.
    val up = readLogo(logo)
    scope.launch {
        // The fields and the optional upload go out as one multipart request.
        val res = MktHttp.multipart("panel/loyalty-card-save", fields, up)
        // The saving flag is cleared before the outcome is handled, on success and on error alike.
        writeSaving(saving, false)
        // On success, edit mode ends and tick is raised; the reload then refills the form from the
        // server because editing is now false.
        when (res) {
            is ApiResult.Ok -> { Toast.show(wt("loyalty_saved")); writeEditing(editing, false); writeTick(tick, readTick(tick) + 1) }
            is ApiResult.Err -> writeFormError(formError, res.message.ifBlank { wt("loyalty_save_failed") })
        }
    }
}

/** Title of the reward with the given id, without the part after " \u2014 ". */
internal fun rewardTitle(rewards: MutableState<List<Pair<Int, String>>>, id: Int): String? =
    readRewards(rewards).firstOrNull { it.first == id }?.second?.substringBefore(" \u2014 ")

/** Title for a stamp reward value: "c<id>" names a reward category, a plain number a reward. */
internal fun rewardTitle(
    rewardCats: MutableState<List<Triple<Int, String, Boolean>>>,
    rewards: MutableState<List<Pair<Int, String>>>,
    v: String,
): String? {
    // A "c" prefix marks a category key from the reward picker.
    if (v.startsWith("c")) {
        // Returns the category name, or null when no category has that id.
        return readRewardCats(rewardCats).firstOrNull { "c${it.first}" == v }?.second
    }
    // A plain number is looked up among menu items and returned without its branch suffix; other
    // text gives null. Example: "12" with (12, "Latte — Centre") gives "Latte".
    return v.toIntOrNull()?.let { rewardTitle(rewards, it) }
}

// One readable line per reward type of a panel; the stamp line names its reward,
// falling back to the stored title when the reward can't be resolved.
internal fun summaryLines(
    rewardCats: MutableState<List<Triple<Int, String, Boolean>>>,
    rewards: MutableState<List<Pair<Int, String>>>,
    i: MktPanelInfo,
): List<String> = i.types.map { t ->
    when (t) {
        "cashback" -> wt("loyalty_summary_cashback").replace("{percent}", i.cbPct)
        "bonus" -> wt("loyalty_summary_bonus").replace("{rate}", i.bonusRate).replace("{reward}", i.bonusReward)
        "discount" -> wt("loyalty_summary_discount").replace("{percent}", i.discountPercent)
        else -> {
            // Each summary fills the placeholders of its template with the card's values; the
            // stamp template gets {count} first.
            val line = wt("loyalty_summary_stamp").replace("{count}", i.stampCount)
            // The reward is looked up by category first, then by menu item; if neither resolves,
            // the stored reward title is used.
            val reward = (
                if (i.stampRewardCatId > 0) rewardTitle(rewardCats, rewards, "c" + i.stampRewardCatId)
                else rewardTitle(rewards, i.stampRewardId)
                ) ?: i.stampRewardTitle
            // Example: count "10" and reward "Latte" fill both placeholders of the stamp template.
            line.replace("{reward}", reward)
        }
    }
}

// Confirmed send: closes the dialog and, for a non-blank message, starts sending it.
internal fun confirmSendAction(
    scope: CoroutineScope,
    confirmSend: MutableState<Boolean>,
    message: MutableState<String>,
    sending: MutableState<Boolean>,
    state: MutableState<Loadable<MktPanelInfo>>,
): () -> Unit = {
    confirmSend.value = false
    val m = message.value.trim()
    if (m.isNotEmpty()) {
        // Blank messages close the dialog without sending; otherwise sending is set before the
        // launch, so the flag is already on when the request starts.
        sending.value = true
        // The trimmed message is the one sent, not the raw text.
        scope.launch(block = LoyaltyScreenLoyaltyScreenClosure6x1x1(m, sending, message, state))
    }
}

// Hex input: keeps at most 7 characters and reports only complete 6-digit colors.
internal fun colorFieldInput(onChange: (String) -> Unit, text: MutableState<String>): (String) -> Unit = { t ->
    text.value = t.take(7)
    val h = t.trim().removePrefix("#")
    if (h.length == 6 && h.toLongOrNull(16) != null) onChange("#" + h.uppercase())
}

// A stand-in QR for the pass on a 25×25 grid: finder squares in the top-left,
// top-right and bottom-left, plus a fixed scattering of modules. Not scannable.
internal val passQrDrawing: DrawScope.() -> Unit = {
    val u = size.width / 25f
    val ink = Color(0xFF111111)
    fun sq(x: Int, y: Int, w: Int, c: Color) {
        // Draws a filled w×w square of modules with its top-left at module (x, y).
        drawRect(c, Offset(x * u, y * u), Size(w * u, w * u))
    }
    listOf(0 to 0, 18 to 0, 0 to 18).forEach { (x, y) ->
        sq(x, y, 7, ink)
        // Drawn over the 7×7 square; this white 5×5 square leaves a one-module dark border.
        sq(x + 1, y + 1, 5, Color.White)
        // The 3×3 dark core goes last, so the drawing order makes the finder.
        sq(x + 2, y + 2, 3, ink)
    }
    qrCells.forEach { (x, y) -> sq(x, y, 1, ink) }
}

// Vector layout glyphs, drawn on a 30-unit-wide grid scaled to the canvas width.
internal fun layoutGlyph(kind: String, tint: Color): DrawScope.() -> Unit = {
    val u = size.width / 30f
    fun box(x: Float, y: Float, w: Float, h: Float, a: Float = 1f) {
        // Rounded box in grid units with a corner radius of 1.5 units; a sets its opacity.
        drawRoundRect(tint.copy(alpha = a), Offset(x * u, y * u), Size(w * u, h * u), CornerRadius(1.5f * u))
    }
    fun line(x1: Float, y: Float, x2: Float) {
        // Horizontal bar two units thick with round caps.
        drawLine(tint, Offset(x1 * u, y * u), Offset(x2 * u, y * u), strokeWidth = 2f * u, cap = StrokeCap.Round)
    }
    when (kind) {
        "left" -> {
            // "left": a small square logo beside two short lines, then two lines of text below.
            box(3f, 3f, 8f, 8f)
            line(15f, 5f, 25f)
            line(15f, 9f, 22f)
            line(5f, 16f, 25f)
            line(5f, 20f, 19f)
        }
        "center" -> {
            // "center": a wide box centred across the 30-unit width (7 to 23), then two lines
            // below.
            box(7f, 3f, 16f, 6f)
            line(5f, 14f, 25f)
            line(5f, 18f, 19f)
        }
        else -> {
            // Any other kind: a logo box and a faded header box side by side, then two lines.
            box(3f, 3f, 10f, 7f)
            box(17f, 3f, 10f, 4f, 0.5f)
            line(5f, 14f, 25f)
            line(5f, 18f, 19f)
        }
    }
}

/**
 * Module coordinates (x, y) on the 25×25 grid, each drawn as one dark square after the finders.
 */
internal val qrCells = listOf(
    19 to 0, 21 to 1, 20 to 2, 24 to 2, 18 to 3, 23 to 3, 21 to 4, 19 to 5, 22 to 6,
    0 to 9, 2 to 9, 4 to 10, 1 to 12, 3 to 14, 5 to 16, 2 to 19, 6 to 18,
    9 to 0, 11 to 2, 10 to 4, 12 to 7, 9 to 9, 13 to 11, 11 to 13, 9 to 16,
    14 to 1, 16 to 3, 14 to 5, 19 to 9, 21 to 11, 23 to 13, 20 to 16, 22 to 18,
    16 to 19, 18 to 21, 15 to 23, 20 to 24, 23 to 23,
)

/** The card editor: the wallet preview beside the form when wide enough, else above it. */
internal fun LoyaltyScreenLoyaltyScreenClosure4x2x1x3x1(
    previewMode: MutableState<String>, color: MutableState<String>, prepLogo: MutableState<PreparedLogo?>,
    logoLayout: MutableState<String>, logoRight: MutableState<String>, title: MutableState<String>,
    types: MutableState<Set<String>>, discount: MutableState<String>, stampCount: MutableState<String>,
    bonusReward: MutableState<String>, stampReward: MutableState<String>,
    rewardCats: MutableState<List<Triple<Int, String, Boolean>>>, rewards: MutableState<List<Pair<Int, String>>>,
    cbPct: MutableState<String>, stampStyle: MutableState<String>, stampColor: MutableState<String>,
    whiteLogo: MutableState<PreparedLogo?>, logoWhite: MutableState<Boolean>, info: MktPanelInfo,
    logo: MutableState<MktUpload?>, bonusRate: MutableState<String>, ptsValue: MutableState<String>,
    ptsMax: MutableState<String>, levels: SnapshotStateList<LevelRow>, expiry: MutableState<String>,
    rewardOptions: List<Pair<String, String>>, formError: MutableState<String?>, scope: CoroutineScope,
    saving: MutableState<Boolean>, editing: MutableState<Boolean>, tick: MutableState<Int>,
): @Composable BoxWithConstraintsScope.() -> Unit = {
    val preview = LoyaltyScreenLoyaltyScreenPreviewClosure4x2x1x3x1x1(
        previewMode, color, prepLogo, logoLayout, logoRight, title, types, discount, stampCount, bonusReward,
        stampReward, rewardCats, rewards, cbPct, stampStyle, stampColor, whiteLogo, logoWhite,
    )
    val form = LoyaltyScreenLoyaltyScreenFormClosure4x2x1x3x1x1(
        title, info, logo, logoLayout, logoWhite, logoRight, color, types, discount, bonusRate, bonusReward,
        ptsValue, ptsMax, levels, expiry, cbPct, rewardOptions, stampCount, stampReward, stampStyle, prepLogo,
        stampColor, formError, scope, saving, editing, tick,
    )
    if (maxWidth >= 900.dp) Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // Wide layout: the preview keeps a fixed 380 dp column and the form takes the remaining
        // width.
        Box(Modifier.width(380.dp)) { preview() }
        form(Modifier.weight(1f))
    } else Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        // Narrow layout: the preview is stacked above a full-width form.
        preview()
        form(Modifier.fillMaxWidth())
    }
}

/** One stamp style choice: its icon (if any) over the label, ringed when chosen. */
@Composable
internal fun StampStyleOption(style: String, label: String, on: Boolean, onClick: () -> Unit) {
    // A selected option gets a thicker teal border; the others get the plain 1 dp border.
    Column(
        Modifier.clip(RoundedCornerShape(10.dp)).border(if (on) 2.dp else 1.dp, if (on) NQ.tealDark else NQ.border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick).pointerHoverIcon(PointerIcon.Hand).padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A style without a bundled icon shows only its label.
        stampIcon(style)?.let { Image(it, null, Modifier.size(24.dp)) }
        // The chosen option's label is set in SemiBold.
        Text(label, style = inter(12.sp, if (on) FontWeight.SemiBold else FontWeight.Normal, NQ.black))
    }
}
