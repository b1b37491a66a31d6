/*
 * Posts the reviews on/off choice to "panel/reviews-toggle" as 1 or 0. Only on success does it
 * copy the choice into the shared enabled state. The top-level extension builds the closure and
 * runs it in the caller's coroutine scope.
 */
package az.noqta.desktop.sections.stats

import androidx.compose.runtime.MutableState

import az.noqta.desktop.core.Api
import az.noqta.desktop.core.ApiResult
import az.noqta.desktop.core.wt
import az.noqta.desktop.ui.kit.Toast

import kotlinx.coroutines.CoroutineScope

/** Saves the reviews on/off switch and reports the outcome in a toast. */
internal class ReviewsScreenReviewsScreenClosure4x1x1x1x1x1x1(
    private val v: Boolean,
    private val enabled: MutableState<Boolean>,
    private val toggling: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        val r = Api.post("panel/reviews-toggle", mapOf("enabled" to (if (v) 1 else 0)))
        // An Err with a blank message falls back to the localized failure text, and enabled keeps
        // its old value.
        when (r) {
            is ApiResult.Ok -> { enabled.value = v; Toast.show(wt("reviews_toggle_saved")) }
            is ApiResult.Err -> Toast.show(r.message.ifBlank { wt("reviews_toggle_failed") })
        }
        // Cleared after either outcome, so the switch is not left in its busy state.
        toggling.value = false
    }
}

/** Saves the public-reviews switch. */
internal suspend fun CoroutineScope.reviewsScreenToggle(v: Boolean, enabled: MutableState<Boolean>, toggling: MutableState<Boolean>) =
    ReviewsScreenReviewsScreenClosure4x1x1x1x1x1x1(v, enabled, toggling).invoke(this)
