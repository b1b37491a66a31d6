package az.noqta.desktop.ui.kit

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint

import az.noqta.desktop.core.ScanBurst

/**
 * Reports this element's focus to [TextFocus], so [scanBursts] can tell typing into a field apart
 * from a scanner burst. The registration is dropped when the element leaves the composition.
 */
fun Modifier.trackTextFocus(): Modifier = composed {
    val token = remember { Any() }
    // Removing the token on dispose keeps a field that leaves while focused from holding active at
    // true.
    DisposableEffect(token) { onDispose { TextFocus.set(token, false) } }
    onFocusChanged { TextFocus.set(token, it.isFocused) }
}

/**
 * Barcode-scanner listener: the scanner types the code as a fast key burst ending with Enter.
 * This watches the key stream for such bursts and hands each code to [onCode].
 *
 * @param min        length threshold handed to [ScanBurst]
 * @param anywhere   `true` → listen even while a tracked text field is focused
 * @param enabled    `false` → ignore the stream entirely
 */
@Composable
fun Modifier.scanBursts(
    min: Int = 4,
    anywhere: Boolean = false,
    enabled: Boolean = true,
    onCode: (String) -> Unit,
): Modifier {
    val burst = remember { ScanBurst(min) }
    // The handler is rebuilt when a flag or callback changes, but the burst survives, so a change
    // mid-scan keeps the collected keys.
    val handler = remember(burst, enabled, anywhere, onCode) {
        { e: KeyEvent -> scanKey(burst, e, enabled && (anywhere || !TextFocus.active), onCode) }
    }
    return onPreviewKeyEvent(handler)
}

/**
 * Key-event timestamp in milliseconds: the AWT event's time when it is positive,
 * otherwise the current wall-clock time.
 */
fun KeyEvent.atMs(): Long =
    (nativeKeyEvent as? java.awt.event.KeyEvent)?.`when`?.takeIf { it > 0L } ?: System.currentTimeMillis()

/**
 * Handles KeyDown events only. Printable ASCII keys without Ctrl/Alt/Meta are fed to the burst and
 * left unconsumed; Enter completes the burst and consumes the event only when a code came out.
 */
fun scanKey(burst: ScanBurst, e: KeyEvent, watching: Boolean, onCode: (String) -> Unit): Boolean {
    if (e.type != KeyEventType.KeyDown) return false
    // Leaving watch mode drops any half-built code, so keys typed into a focused field never join
    // a later burst.
    if (!watching) { burst.reset(); return false }
    // Event time is used rather than arrival time, so burst speed reflects when keys were pressed.
    val t = e.atMs()
    when {
        e.key == Key.Enter || e.key == Key.NumPadEnter ->
            return burst.enter(t)?.also(onCode) != null
        else -> {
            // Modifier combos (Ctrl/Alt/Meta) are shortcuts, not scan data.
            val cp = e.utf16CodePoint
            // Only printable ASCII from 33 to 126 is collected; space, control keys and non-ASCII
            // input never reach the burst.
            if (cp in 33..126 && !e.isCtrlPressed && !e.isAltPressed && !e.isMetaPressed) burst.key(cp.toChar(), t)
            return false   // don't consume typing
        }
    }
}
