/*
 * Shows the review list as either an empty-state card or a grid of review cards whose column count
 * follows the available width. The closure holds the filtered reviews and a shared confirm state.
 * ReviewsScreenRows builds the closure and calls it straight away.
 */
package az.noqta.desktop.sections.stats

import az.noqta.desktop.ui.kit.ComposableBridge1

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import az.noqta.desktop.core.s
import az.noqta.desktop.core.wt

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import kotlin.math.max

/** Reviews list: an empty-state card, or the reviews laid out in a responsive grid. */
internal class ReviewsScreenReviewsScreenClosure4x1x2(
    private val filtered: List<JsonObject>,
    private val confirm: MutableState<JsonObject?>,
) : ComposableBridge1(), @Composable (JsonElement) -> Unit {
    /**
     * The JsonElement argument is never read, and ReviewsScreenRows passes JsonNull.
     */
    @Composable
    override fun invoke(it: JsonElement) {
        if (filtered.isEmpty()) {
            SCard {
                SEmpty(icon = "⭐", title = wt("reviews_empty_title"), desc = wt("reviews_empty_desc"))
            }
        } else {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // One column per 340dp of available width, at least one.
                val cols = max(1, (maxWidth / 340.dp).toInt())
                // For example, 700dp of width gives 700/340 ≈ 2.06, which truncates to two
                // columns. Below 340dp the max still keeps one column.
                SGrid(
                    cols = cols,
                    filtered.map { r ->
                        @Composable {
                            // onDelete only stores this review in confirm and deletes nothing
                            // itself.
                            ReviewCard(
                                name = nameOf(r),
                                date = whenTextOf(r),
                                text = s(r, "text"),
                                onDelete = { confirm.value = r },
                            )
                        }
                    },
                    gap = 14.dp,
                )
            }
        }
    }
}

/** The reviews grid for the loaded list. */
@Composable
internal fun ReviewsScreenRows(rows: List<JsonObject>, confirm: MutableState<JsonObject?>) =
    ReviewsScreenReviewsScreenClosure4x1x2(rows, confirm)(com.google.gson.JsonNull.INSTANCE)
