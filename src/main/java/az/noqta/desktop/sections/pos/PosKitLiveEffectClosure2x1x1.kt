package az.noqta.desktop.sections.pos

import androidx.compose.runtime.State

import az.noqta.desktop.staff.data.RealtimeClient

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Consumes realtime events for this branch:
//  • "down" when the connection fails, so the feed shows offline at once;
//  • "hello" on every (re)connect marks it live again; after a reconnect
//    it reloads once to catch up on what changed while it was down;
//  • events of the given kinds trigger a delayed (~300 ms), lock-guarded
//    reload, skipped while paused.
//
// conflate() first: a burst of events only needs the latest one. "down" and "hello" set the live
// flag before it, and ignored kinds never stand in for a "hello" that asks for a catch-up.
internal class PosKitLiveEffectClosure2x1x1(
  private val branchId: Int,
  private val live: AtomicBoolean,
  private val kinds: Set<String>,
  private val lock: Mutex,
  private val isPausedState: State<() -> Boolean>,
  private val reloadState: State<suspend () -> Unit>,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    // Tracks whether any hello was seen, so only later ones count as reconnects needing a catch-up
    // reload.
    var greeted = false   // the first "hello" only marks the feed live
    RealtimeClient.events(branchId).onEach { if (it == "down" || it == "hello") live.set(it == "hello") }
      .filter { it == "down" || it == "hello" || it in kinds }.conflate().collect { ev: String ->
      when {
        ev == "down" -> {}                // connection lost → offline, flagged before conflation
        ev == "hello" -> {                // (re)connected → live, flagged before conflation
          if (greeted) {
            // Short pause before the catch-up reload, shorter than the 300 ms used for ordinary
            // events.
            kotlinx.coroutines.delay(250)
            // runCatching keeps a failing reload from ending the collect loop and so the whole
            // subscription.
            runCatching { lock.withLock { if (!isPausedState.value()) reloadState.value() } }
            // A later "hello" means re-connected → catch up
          }
          greeted = true
        }
        // Events that are neither down, hello nor a listed kind are ignored.
        ev in kinds -> {
          kotlinx.coroutines.delay(300)
          // The mutex keeps a reload from overlapping another; the paused check runs inside the
          // lock, so a pause set during the delay still skips it.
          runCatching { lock.withLock { if (!isPausedState.value()) reloadState.value() } }
        }
      }
    }
  }
}
