/*
 * Turns an item-based span function into an index-based one, looking up the item at the given
 * position and passing it with the scope.
 */
package az.noqta.desktop.sections.pos

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class PosCatalogPosCatalogLambdaLambdaLambdaLambdaInlinedItemsDefaultClosure16x15x14x13x3(
    val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override fun invoke(p1: LazyGridItemSpanScope, p2: Int): GridItemSpan = span(p1, items[p2])
}
