/*
 * Adapts a span function that takes an item into the index-based form a lazy grid asks for, by
 * looking up each index in the held items list.
 */
package az.noqta.desktop.staff.ui.courier

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class CourierScreenCourierScreenLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure38x37x36x35x3(
    internal val span: LazyGridItemSpanScope.(item: Any?) -> GridItemSpan,
    internal val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws rather than returning a default span.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
