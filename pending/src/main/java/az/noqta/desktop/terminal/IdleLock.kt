package az.noqta.desktop.terminal

import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener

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
