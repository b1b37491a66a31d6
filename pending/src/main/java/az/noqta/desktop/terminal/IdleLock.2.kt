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
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import az.noqta.desktop.core.InFlight
import az.noqta.desktop.core.tr
import az.noqta.desktop.ui.kit.inter
import kotlinx.coroutines.delay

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
        onDispose { }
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
            .pointerInput(Unit) { awaitPointerEventScope {
                // The Initial pass sees every pointer event before any child can consume it, so no
                // child UI can keep the clock from resetting.
                while (true) { awaitPointerEvent(PointerEventPass.Initial); IdleLock.touch() }
            } }
            .onPreviewKeyEvent { IdleLock.touch(); false },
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
