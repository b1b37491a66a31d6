package az.noqta.desktop.sections.marketing

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import az.noqta.desktop.core.wt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
            val line = wt("loyalty_summary_stamp").replace("{count}", i.stampCount)
            // A positive category id takes precedence over the reward id. If the lookup returns
            // null, the stored title is used, so the placeholder is always replaced.
            val reward = (
                if (i.stampRewardCatId > 0) rewardTitleByCat(rewardCats, rewards, "c" + i.stampRewardCatId)
                else rewardTitle(rewards, i.stampRewardId)
                ) ?: i.stampRewardTitle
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
    state: MutableState<*>,
): () -> Unit = {
    confirmSend.value = false
    val m = message.value.trim()
    if (m.isNotEmpty()) {
        // The flag is set before the coroutine starts, so the busy state is already showing while
        // the trimmed message is being sent.
        sending.value = true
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
        // Module size comes from the width only, so the grid is square and ignores the canvas
        // height. For example, a 250px width gives 10px modules.
        drawRect(c, Offset(x * u, y * u), Size(w * u, w * u))
    }
    listOf(0 to 0, 18 to 0, 0 to 18).forEach { (x, y) ->
        sq(x, y, 7, ink)
        // Each finder is three nested squares: 7×7 ink, a 5×5 white square inset by 1, and a 3×3
        // ink square inset by 2. For the top-right finder at x=18 that covers columns 18–24.
        sq(x + 1, y + 1, 5, Color.White)
        sq(x + 2, y + 2, 3, ink)
    }
    qrCells.forEach { (x, y) -> sq(x, y, 1, ink) }
}

// Vector layout glyphs, drawn on a 30-unit-wide grid scaled to the canvas width.
internal fun layoutGlyph(kind: String, tint: Color): DrawScope.() -> Unit = {
    val u = size.width / 30f
    fun box(x: Float, y: Float, w: Float, h: Float, a: Float = 1f) {
        // The corner radius scales with the grid unit, so glyphs keep their shape at any size.
        drawRoundRect(tint.copy(alpha = a), Offset(x * u, y * u), Size(w * u, h * u), CornerRadius(1.5f * u))
    }
    fun line(x1: Float, y: Float, x2: Float) {
        // Round caps add half the stroke, one unit, beyond each end.
        drawLine(tint, Offset(x1 * u, y * u), Offset(x2 * u, y * u), strokeWidth = 2f * u, cap = StrokeCap.Round)
    }
    when (kind) {
        "left" -> {
            box(3f, 3f, 8f, 8f)
            line(15f, 5f, 25f)
            line(15f, 9f, 22f)
            line(5f, 16f, 25f)
            line(5f, 20f, 19f)
        }
        "center" -> {
            box(7f, 3f, 16f, 6f)
            line(5f, 14f, 25f)
            line(5f, 18f, 19f)
        }
        else -> {
            // The second box is drawn at half alpha, which sets it apart from the main block.
            box(3f, 3f, 10f, 7f)
            box(17f, 3f, 10f, 4f, 0.5f)
            line(5f, 14f, 25f)
            line(5f, 18f, 19f)
        }
    }
}

/**
 * Coordinates are (x, y) modules on the 0–24 grid. They are drawn after the finders, so they paint
 * over them.
 */
internal val qrCells = listOf(
    19 to 0, 21 to 1, 20 to 2, 24 to 2, 18 to 3, 23 to 3, 21 to 4, 19 to 5, 22 to 6,
    0 to 9, 2 to 9, 4 to 10, 1 to 12, 3 to 14, 5 to 16, 2 to 19, 6 to 18,
    9 to 0, 11 to 2, 10 to 4, 12 to 7, 9 to 9, 13 to 11, 11 to 13, 9 to 16,
    14 to 1, 16 to 3, 14 to 5, 19 to 9, 21 to 11, 23 to 13, 20 to 16, 22 to 18,
    16 to 19, 18 to 21, 15 to 23, 20 to 24, 23 to 23,
)
