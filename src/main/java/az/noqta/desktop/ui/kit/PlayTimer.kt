package az.noqta.desktop.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import az.noqta.desktop.core.wt
import kotlinx.coroutines.delay

/**
 * Localized order-type label.
 *
 * For a `play` order a non-blank [typeName] takes precedence over the generic
 * play label. Unknown types fall back to the dine-in label.
 */
fun orderTypeLabel(type: String, typeName: String? = null): String = when (type) {
    "pickup" -> wt("order_type_pickup")
    "play" -> typeName?.takeIf { it.isNotBlank() } ?: wt("order_type_play")
    "delivery" -> wt("order_type_delivery")
    else -> wt("order_type_dine_in")
}

/**
 * Formats elapsed seconds as H:MM:SS; negative input is treated as zero.
 */
fun playClock(secs: Int): String {
    // Clamping first keeps each field non-negative; 3725 seconds gives 1:02:05, and hours are not
    // wrapped at 24.
    val s = secs.coerceAtLeast(0)
    val h = s / 3600
    val m = (s / 60) % 60
    val sec = s % 60
    return "%d:%02d:%02d".format(h, m, sec)
}

/**
 * Live play elapsed seconds anchored to [base]: while [running], the value is
 * recomputed as `base + (now − syncAt)` on each whole-second boundary, and the
 * anchor is reset whenever [base] or [running] changes. Returns null when
 * [base] is null.
 */
@Composable
fun rememberPlaySecs(base: Int?, running: Boolean): Int? {
    if (base == null) return null
    // Keyed on base and running, so a new base or a pause restarts the value at base.
    val now = remember(base, running) { mutableStateOf(base) }
    LaunchedEffect(base, running) {
        if (!running) {
            return@LaunchedEffect
        }
        // The anchor is taken when the effect starts, so elapsed time counts from the latest base
        // or running change.
        val syncAt = System.currentTimeMillis()
        while (true) {
            val nowMs = System.currentTimeMillis()
            // Waits until the next whole second since syncAt, so ticks do not drift; 2300 ms
            // elapsed gives a 700 ms wait.
            delay(1000 - (nowMs - syncAt) % 1000) // next whole-second boundary
            // Recomputed from the clock each tick, so a late tick shows the true time instead of
            // adding up errors.
            now.value = base + ((System.currentTimeMillis() - syncAt) / 1000).toInt()
        }
    }
    return now.value
}

/**
 * Live `⏱ H:MM:SS` text driven by [rememberPlaySecs]; null when [base] is null.
 */
@Composable
fun playTimerText(base: Int?, running: Boolean): String? =
    rememberPlaySecs(base, running)?.let { "\u23f1 ${playClock(it)}" }
