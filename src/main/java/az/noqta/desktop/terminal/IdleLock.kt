package az.noqta.desktop.terminal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.InFlight
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.inter
import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import kotlinx.coroutines.delay

/**
 * Idle auto-lock for the desktop POS terminal.
 *
 * Tracks the time of the last user interaction and decides when the screen should lock.
 * The decision is a pure function of the given timestamps and flags.
 */
object IdleLock {
    /**
     * Countdown threshold in seconds; compare against secondsLeft, which is never below this while
     * the timer is disabled.
     */
    const val WARN_SEC = 10

    /** Last interaction epoch ms; updated by the AWT listener + Compose handlers. */
    @Volatile
    var lastInput: Long = System.currentTimeMillis()
        /**
         * Written only through touch, so every interaction source funnels through one timestamp.
         */
        private set

    fun touch() {
        lastInput = System.currentTimeMillis()
    }

    /**
     * Pure host decision. Lock only when the timer is enabled (> 0), nothing is [busy],
     * and the idle time has elapsed.
     */
    fun shouldLock(
        now: Long,
        last: Long,
        lockSec: Int,
        busy: Boolean,
    ): Boolean = lockSec > 0 && !busy && now - last >= lockSec * 1000L

    /** Seconds left before auto-lock (rounded up); [Int.MAX_VALUE] when the timer is disabled. */
    fun secondsLeft(
        now: Long,
        last: Long,
        lockSec: Int,
    ): Int =
        if (lockSec <= 0) {
            Int.MAX_VALUE
        } else {
            (((lockSec * 1000L) - (now - last)) + 999) / 1000
        }.toInt()

    /**
     * Kept as one instance so removeAWTEventListener receives the same listener that was added.
     */
    private val awt = AWTEventListener { touch() }

    /**
     * Register/unregister a system-wide listener for mouse, mouse-motion, mouse-wheel and
     * key events. Failures are ignored.
     */
    fun listenAwt(on: Boolean) {
        // Toolkit access can throw in headless environments; losing the AWT hook only leaves the
        // Compose handlers feeding lastInput.
        runCatching {
            val tk = Toolkit.getDefaultToolkit()
            if (on) {
                tk.addAWTEventListener(awt, AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK or AWTEvent.KEY_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK)
            } else {
                tk.removeAWTEventListener(awt)
            }
        }
    }
}

/** Wrap the whole client in this; resetting happens on any input via the system handlers below. */
@Composable
fun IdleLockHost(lockSec: Int, content: @Composable () -> Unit) {
    // seconds left until lock, drives the warning toast
    var left by remember { mutableStateOf(Int.MAX_VALUE) }

    // Reset the user-input clock on ANY OS-level input wherever focus is. Low-level AWT listeners
    // are more reliable than Compose hover, which focus/overlays can block.
    DisposableEffect(Unit) {
        // Starts the idle clock at composition, so the countdown never measures from an earlier
        // session's lastInput.
        IdleLock.touch()
        IdleLock.listenAwt(true)
        IdleLockIdleLockHostLambdaLambdaInlinedOnDisposeClosure5x4x1()
    }

    LaunchedEffect(lockSec) {
        // Resetting here makes a changed lockSec count from now instead of from the last input.
        IdleLock.touch()
        while (true) {
            delay(500)
            val now = System.currentTimeMillis()
            // a running request counts as activity
            val busy = InFlight.busy
            if (busy) IdleLock.touch()
            // Checked every 500 ms, so the lock can fire up to about half a second after the
            // limit. IdleLock.touch() just ran when busy, so lastInput is fresh for this check.
            if (IdleLock.shouldLock(now, IdleLock.lastInput, lockSec, busy)) {
                // The loop ends after locking, so it restarts only when lockSec changes or the
                // host is composed again.
                TerminalDevice.lock(); break
            }
            left = IdleLock.secondsLeft(now, IdleLock.lastInput, lockSec)
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            // The Initial pass sees every pointer event before any child can consume it, so no
            // child UI can keep the clock from resetting.
            .pointerInput(Unit, IdleLockIdleLockHostClosure3x1)
            .onPreviewKeyEvent(IdleLockIdleLockHostClosure4x1),
        contentAlignment = Alignment.TopStart,
    ) {
        // The toast is drawn after content, so it sits above the client rather than under it.
        content()
        // The warning appears only in the final ten seconds. left starts at Int.MAX_VALUE, so
        // nothing shows until the first tick.
        if (left in 1..10) {
            Row(
                Modifier.align(Alignment.TopCenter).padding(top = 14.dp)
                    .clip(RoundedCornerShape(20.dp)).background(Color(0xE60F172A))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Icon(Icons.Outlined.Lock, null, Modifier.size(16.dp), tint = Color.White)
                Text(tr("desk_term_lock_soon", left), style = inter(13.sp, FontWeight.SemiBold, Color.White))
            }
        }
    }
}
