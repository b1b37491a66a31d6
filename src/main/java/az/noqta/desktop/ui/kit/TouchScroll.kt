package az.noqta.desktop.ui.kit

import androidx.compose.animation.core.AnimationState
import androidx.compose.animation.core.animateDecay
import androidx.compose.animation.splineBasedDecay
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitHorizontalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.awaitVerticalTouchSlopOrCancellation
import androidx.compose.foundation.gestures.horizontalDrag
import androidx.compose.foundation.gestures.verticalDrag
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.input.pointer.util.addPointerInputChange
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Drag-to-scroll with fling for any scrollable.
 *
 * This modifier drives scrolling from raw pointer events and adds fling
 * physics: velocity is tracked while dragging and, on release, decays with
 * a spline decay (`splineBasedDecay`), so a short swipe coasts instead of
 * stopping dead when the finger lifts.
 *
 * Apply *closest* to the scrolled layout (before its clip/background):
 * ```
 * Modifier.touchVScroll(scrollState)
 * ```
 */
fun Modifier.touchScroll(state: ScrollableState, orientation: Orientation = Orientation.Vertical): Modifier =
	pointerInput(state, orientation) {
		// Built once per pointerInput block; it uses this block's density, so the decay distance
		// scales with screen density.
		val flingSpec = splineBasedDecay<Float>(this)
		val vertical = orientation == Orientation.Vertical
		coroutineScope {
			var fling: Job? = null
			awaitEachGesture {
				// requireUnconsumed = false lets a touch on a child that already consumed the down
				// still start a drag, and still stop a running fling.
				val down = awaitFirstDown(requireUnconsumed = false)
				fling?.cancel() // a new touch stops any glide in mid-coast
				val tracker = VelocityTracker()
				tracker.addPointerInputChange(down)

				// Wait out the touch slop like a real scrollable would.
				val onSlop: (PointerInputChange, Float) -> Unit = { change, over ->
					change.consume()
					state.dispatchRawDelta(-over)
				}
				val start = if (vertical) awaitVerticalTouchSlopOrCancellation(down.id, onSlop)
				else awaitHorizontalTouchSlopOrCancellation(down.id, onSlop)
				// Cancelled or consumed before the slop was crossed: no drag and no fling, so taps
				// and gestures claimed by children fall through unscrolled.
				start ?: return@awaitEachGesture
				tracker.addPointerInputChange(start)

				val onDrag: (PointerInputChange) -> Unit = { change ->
					tracker.addPointerInputChange(change)
					val d = change.position - change.previousPosition
					state.dispatchRawDelta(-(if (vertical) d.y else d.x))
					change.consume()
				}
				// False when the pointer is cancelled or its events are consumed elsewhere; only a
				// clean release flings.
				val ended = if (vertical) verticalDrag(start.id, onDrag)
				else horizontalDrag(start.id, onDrag)

				// On release, fling with the tracked velocity if it is fast enough.
				if (ended) {
					val v = tracker.calculateVelocity()
					// Negated like the drag deltas: moving the finger down or right scrolls
					// content toward its start, so the sign follows the drag.
					val velocity = -(if (vertical) v.y else v.x)
					// Velocity is in pixels per second; slower releases just stop where the finger
					// left the content.
					if (kotlin.math.abs(velocity) > 50f) {
						fling = launch {
							// scroll{} holds the scroll lock while the decay runs.
							state.scroll {
								var last = 0f
								AnimationState(initialValue = 0f, initialVelocity = velocity)
									.animateDecay(flingSpec) {
										// animateDecay reports the total distance travelled, so
										// each frame scrolls only the difference from the previous
										// frame.
										val step = value - last
										last = value
										// Stop once the content no longer takes the step (an edge was hit).
										if (abs(step - scrollBy(step)) > 0.5f) cancelAnimation()
									}
							}
						}
					}
				}
			}
		}
	}

/**
 * touchScroll goes first so it sees pointer events in the same coordinates the scroll container
 * lays out in.
 */
fun Modifier.touchVScroll(state: ScrollState): Modifier =
	touchScroll(state, Orientation.Vertical).verticalScroll(state)

fun Modifier.touchHScroll(state: ScrollState): Modifier =
	touchScroll(state, Orientation.Horizontal).horizontalScroll(state)

/** [Modifier.touchHScroll] called with the modifier first. */
@JvmName("touchHScrollOf")
fun touchHScroll(modifier: Modifier, state: ScrollState): Modifier = modifier.touchHScroll(state)
